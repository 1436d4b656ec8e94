package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * An AlignedLayer contains an anchor point and a MPAlign
 */
final class AlignedLayer {
    /**
     * The bitmap is used directly when set, otherwise it is looked up by cacheKey.
     */
    private Bitmap bitmap;
    private MPAlign align;
    private PointF anchor;
    private String cacheKey = "";

    /**
     * Create an AlignedLayer with anchor
     *
     * @param name Name of the image
     * @param anchor anchor point
     */
    public AlignedLayer(String name, PointF anchor) {
        this.cacheKey = name;
        this.anchor = anchor;
    }

    /**
     * Create an AlignedLayer with alignment
     *
     * @param bitmap Image bitmap
     * @param align align
     */
    public AlignedLayer(Bitmap bitmap, MPAlign align) {
        this.bitmap = bitmap;
        this.align = align;
    }


    /**
     * Return the bitmap for this layer, looking it up by name when no bitmap is set
     *
     * @return the bitmap for this layer or null
     */
    Bitmap getBitmap() {
        // The lookup result is kept in bitmap. If the loader returns null, the next call asks the
        // loader again.
        this.bitmap = bitmap != null ? bitmap : MapIconLoader.getInstance().getBitmapOrDefault(cacheKey).first;
        return this.bitmap;
    }

    MPAlign getAlign() {
        return align;
    }

    PointF getAnchor() {
        return anchor;
    }

    /**
     * A layer built from a name has an anchor but no align, and one built from a bitmap has an
     * align but no anchor.
     */
    boolean hasAlign() {
        return this.align != null;
    }

    boolean hasAnchor() {
        return this.anchor != null;
    }

    void setAnchor(PointF anchor) {
        this.anchor = anchor;
    }
}
