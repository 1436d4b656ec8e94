/*
 * Lets the app draw its own icon for a cluster's locations.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Supplies the icon of a cluster of locations.
 */
public interface MPClusterIconAdapter {
    Bitmap getImage(List<MPLocation> locations);
}
