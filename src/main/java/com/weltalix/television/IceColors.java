/*
 * Maps a fixed set of guide colours onto the TV palette, matching on RGB and keeping the caller's
 * alpha; non-TV variants defer to MobileColors.tone.
 */
package com.weltalix.television;

final class IceColors {
    static final int RAIL = 0xFF10283C;
    static final int BLOCK = 0xFF17364A;
    static final int OUTLINE = 0xFF528E98;
    static final int ACTIVE = 0xFF23566A;
    static final int BACKGROUND = 0xFF0A1B2D;
    static final int AURORA = 0xFFA9E5CF;
    static final int BLUE = 0xFFD3E6EF;

    /** Map the existing guide roles onto the TV ice palette, keeping the original alpha. */
    static int tone(int original) {
        if (!AppVariant.isTv()) return MobileColors.tone(original);
        int mapped;
        // OR-ing in a full alpha makes the match ignore the caller's alpha, so 0x80070D1C reaches
        // the same case as 0xFF070D1C.
        switch (original | 0xFF000000) {
            case 0xFF070D1C:
            case 0xFF12294B:
                mapped = BACKGROUND;
                break;
            case 0xFF12213B:
            case 0xFF1C3556:
                mapped = BLOCK;
                break;
            case 0xFF123D75:
                mapped = RAIL;
                break;
            case 0xFF174F89:
            case 0xFF205B99:
                mapped = ACTIVE;
                break;
            case 0xFF2370DC:
            case 0xFF88C8FF:
            case 0xFF88D9FF:
            case 0xFFA5D9FF:
            case 0xFFA9B8CE:
            case 0xFFB4EDF5:
            case 0xFFB6C9DF:
                mapped = BLUE;
                break;
            case 0xFF24568B:
                mapped = RAIL;
                break;
            case 0xFF28405D:
                mapped = OUTLINE;
                break;
            case 0xFF49B4FF:
            case 0xFF66B8FF:
            case 0xFF69DFFF:
            case 0xFF88EEEE:
                mapped = AURORA;
                break;
            default:
                // Colours not listed pass through with their RGB unchanged.
                mapped = original;
                break;
        }
        // Keeps the original alpha byte and takes the mapped RGB: 0x80070D1C maps to BACKGROUND
        // and returns 0x800A1B2D.
        return (original & 0xFF000000) | (mapped & 0x00FFFFFF);
    }

    private IceColors() {}
}
