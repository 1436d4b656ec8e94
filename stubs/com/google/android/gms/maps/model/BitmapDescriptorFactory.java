// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// makes a BitmapDescriptor that keeps the given bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Works before the maps library is initialized, unlike the SDK's factory, which then throws
     * NullPointerException.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
