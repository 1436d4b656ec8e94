// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// an image for a marker or ground overlay. It keeps the bitmap it was made from; getBitmap() is
// the stand-in's own accessor (for hit tests and tests), not part of the SDK.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
