package com.weltalix.television;

final class MobileColors {
    static final int BACKGROUND = -16114899;
    static final int AURORA = -5642801;
    static final int BLOCK = -15255990;
    static final int OUTLINE = -11366760;
    static final int RAIL = -15718340;
    static final int BLUE = -8139289;
    static final int PLAYLIST_NAME = -731763;
    static final int ACTIVE = -14461334;

    /** Maps TV palette colours to their mobile counterparts, keeping the original alpha. */
    static int tone(int original) {
        // TV builds keep the original palette.
        if (AppVariant.isTv()) return original;
        int alpha = original & 0xFF000000;
        // Alpha is forced opaque for the match, so translucent variants of a palette colour map
        // like the opaque one.
        int rgb = 0xFF000000 | original;
        int mapped;
        switch (rgb) {
            case -16315108: case -15586997: mapped = BACKGROUND; break;
            case -15589061: case -14928554: mapped = BLOCK; break;
            case -15581835: mapped = RAIL; break;
            case -15249527: case -14656615: mapped = ACTIVE; break;
            case -14454564: mapped = BLUE; break;
            case -14395765: mapped = -15056811; break;
            case -14139299: mapped = OUTLINE; break;
            case -11946753: case -10045185: case -9838593:
            case -7803154: mapped = AURORA; break;
            case -7812865: case -7808513: mapped = -4657703; break;
            case -5907969: case -4919819: mapped = -1968402; break;
            case -5654322: mapped = -3612693; break;
            case -4797985: mapped = -2890001; break;
            // Unlisted colours pass through unchanged, alpha included.
            default: return original;
        }
        // & binds tighter than |, so the result keeps the mapped RGB under the original alpha. For
        // example, an original with alpha 0x80 yields 0x80 plus the mapped RGB.
        return 0xFFFFFF & mapped | alpha;
    }

    private MobileColors() {}
}
