/*
 * Translates colours from the TV palette to the mobile palette. When AppVariant.isTv() is true,
 * tone returns every colour unchanged. Otherwise each listed TV colour maps to a fixed mobile
 * colour, its alpha is kept, and unlisted colours pass through untouched.
 */
package com.weltalix.television;

final class MobileColors {
    static final int BACKGROUND = 0xFF0A1B2D;
    static final int AURORA = 0xFFA9E5CF;
    static final int BLOCK = 0xFF17364A;
    static final int OUTLINE = 0xFF528E98;
    static final int RAIL = 0xFF10283C;
    static final int BLUE = 0xFF83CDE7;
    static final int PLAYLIST_NAME = 0xFFF4D58D;
    static final int ACTIVE = 0xFF23566A;

    /** Maps TV palette colours to their mobile counterparts, keeping the original alpha. */
    static int tone(int original) {
        if (AppVariant.isTv()) return original;
        int alpha = original & 0xFF000000;
        // Alpha is forced to opaque so that one case label matches a colour at any transparency.
        int rgb = 0xFF000000 | original;
        int mapped;
        switch (rgb) {
            case 0xFF070D1C: case 0xFF12294B: mapped = BACKGROUND; break;
            case 0xFF12213B: case 0xFF1C3556: mapped = BLOCK; break;
            case 0xFF123D75: mapped = RAIL; break;
            case 0xFF174F89: case 0xFF205B99: mapped = ACTIVE; break;
            case 0xFF2370DC: mapped = BLUE; break;
            case 0xFF24568B: mapped = 0xFF1A4055; break;
            case 0xFF28405D: mapped = OUTLINE; break;
            case 0xFF49B4FF: case 0xFF66B8FF: case 0xFF69DFFF:
            case 0xFF88EEEE: mapped = AURORA; break;
            case 0xFF88C8FF: case 0xFF88D9FF: mapped = 0xFFB8EDD9; break;
            case 0xFFA5D9FF: case 0xFFB4EDF5: mapped = 0xFFE1F6EE; break;
            case 0xFFA9B8CE: mapped = 0xFFC8DFEB; break;
            case 0xFFB6C9DF: mapped = 0xFFD3E6EF; break;
            default: return original;
        }
        // The mapped colour's RGB is combined with the original alpha, since & binds tighter than
        // |. So 0x8012294B maps to BACKGROUND and returns 0x800A1B2D.
        return 0xFFFFFF & mapped | alpha;
    }

    private MobileColors() {}
}
