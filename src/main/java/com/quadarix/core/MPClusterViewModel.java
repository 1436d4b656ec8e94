/*
 * Builds the view model of a cluster marker on top of MPLocationViewModel. One constructor takes a
 * ready icon; the other draws the count onto the rule's icon and hands the result to the first.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * The view model of a cluster of locations, drawn at the cluster's location with the cluster's
 * icon and no label.
 */
public class MPClusterViewModel extends MPLocationViewModel {

    /**
     * @param image the icon of the cluster, from the cluster icon adapter
     */
    MPClusterViewModel(MPLocation clusterLocation, MPDisplayRule rule, float zoom, int zoomOffset, Bitmap image) {
        super(clusterLocation, rule, zoom, zoomOffset, false);
        mImage = image;
        // A cluster icon is always fully opaque and never labelled, whatever the rule says.
        propertyData.iconOpacity = 1.0;
        propertyData.label = null;
        propertyData.formattedLabel = null;
    }

    /**
     * @param count the number of locations, drawn on the display rule's icon
     */
    MPClusterViewModel(MPLocation clusterLocation, MPDisplayRule rule, float zoom, int zoomOffset, int count) {
        this(clusterLocation, rule, zoom, zoomOffset, ClusterIconFactory.createClusterIcon(
                MapIconLoader.getInstance().getBitmapOrDefault(rule.getLoadedIconUrl() != null ? rule.getLoadedIconUrl() : "").first,
                count));
    }
}
