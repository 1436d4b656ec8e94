/*
 * Sets label defaults: collisions remove the label first, and label height is four times the
 * default icon height.
 */
package com.quadarix.core;

final class LabelConstants {
    //Default value for label collision handling
    final static MPCollisionHandling DEFAULT_COLLISION_HANDLING = MPCollisionHandling.REMOVE_LABEL_FIRST;

    static final int LABEL_HEIGHT = Defaults.defaultIconSize.getHeight() * 4;

    static {
        Defaults.defaultIconSize.getHeight();
        Defaults.defaultIconSize.getHeight();
    }
}
