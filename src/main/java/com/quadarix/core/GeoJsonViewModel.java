package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.UUID;

final class GeoJsonViewModel extends MPViewModel {

    /**
     * Each instance gets a random UUID. It is always visible and its geometry is the anchor.
     */
    GeoJsonViewModel(MPPoint anchor, Bitmap image) {
        mId = UUID.randomUUID().toString();
        mSource = "MIGeoJson";
        this.mImage = image;
        this.mAnchor = anchor;
        this.propertyData = new MPViewPropertyData(new LocationRecord());
        this.propertyData.visible = true;
        this.geometry = anchor;
    }
}
