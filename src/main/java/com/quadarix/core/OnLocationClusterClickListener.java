package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * Told when a cluster of locations is clicked.
 */
public interface OnLocationClusterClickListener {
    /**
     * @param center    the centre of the cluster
     * @param locations the locations in the cluster
     * @return true if the click was consumed, which keeps the camera from zooming to the cluster
     */
    boolean onLocationClusterClick(MPLatLng center, List<MPLocation> locations);
}
