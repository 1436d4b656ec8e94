/*
 * Shared default values: a 20 by 20 default icon size, the location icon's drawable and its 23 by
 * 23 size, and a scale of 1.
 */
package com.quadarix.core;

final class Defaults {

    final static MPIconSize defaultIconSize = new MPIconSize(20,20);
    final static class IconDefaults {
        final static int myLocationDrawable = R.drawable.misdk_ic_my_location;
        final static MPIconSize myLocationIconSize = new MPIconSize(23,23);
    }
    static final class ScaleDefaults {
        final static Float defaultScale = 1f;
    }
}
