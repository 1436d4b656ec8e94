/*
 * The single-image counterpart of OnMultipleImagesLoadedListener, carrying one Bitmap and its
 * error instead of a list.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

public interface OnSingleImageLoadedListener {
    /**
     * Called with the image loaded, or with null and the MIError that occurred.
     */
    void onImageLoaded(Bitmap image, MIError error);
}
