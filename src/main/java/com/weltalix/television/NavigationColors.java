/*
 * Picks the focus highlight colour, opaque white unless AppVariant.isTv().
 */
package com.weltalix.television;

final class NavigationColors {
    static int focus() {
        return AppVariant.isTv() ? 0xFFFFD536 : 0xFFFFFFFF;
    }
    private NavigationColors() {}
}
