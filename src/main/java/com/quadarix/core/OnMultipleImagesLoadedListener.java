/*
 * Failed images leave null entries instead of being dropped, so list positions line up with the
 * requested URLs; a non-null error signals at least one failure.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import java.util.List;

public interface OnMultipleImagesLoadedListener {
    /**
     * Called once all images have been tried, with one entry per URL in the order asked (null
     * where an image could not be loaded) and, if any failed, an MIError that lists the errors.
     */
    void onImagesLoaded(List<Bitmap> images, MIError error);
}
