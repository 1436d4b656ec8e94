/*
 * Keeps the map provider with snapshots of its camera position and projection, read from the
 * provider's camera operator, plus a center that is set separately. setProvider must run before
 * refreshCameraPosition and refreshProjection, which read the provider without a null check. The
 * getters return the last snapshot taken.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

final class CameraState {

    /**
     * Read from the camera operator only by setProvider and the refresh methods. getZoom and
     * getVisibleBounds use these copies.
     */
    private MPCameraPosition cameraPosition;
    private MPIProjection projection;
    private MPLatLng center;
    private MPIMapProvider mapProvider;

     CameraState() {
    }

     /**
      * Camera position and projection are snapshots and stay stale until the refresh methods run.
      * A null provider keeps the previous snapshots.
      */
     final void setProvider( MPIMapProvider mapProvider ) {
        this.mapProvider = mapProvider;
        if( mapProvider != null ) {
            cameraPosition = this.mapProvider.getCameraOperator().getCameraPosition();
            projection = this.mapProvider.getCameraOperator().getProjection();
        }
    }

    final MPCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    final MPIProjection getProjection() {
        return projection;
    }

    /**
     * The center is stored as given. Nothing here derives it from the camera.
     */
    final void setCenter( MPLatLng center ) { this.center = center; }

    final MPLatLngBounds getVisibleBounds() {
        try {
            // An IllegalStateException is logged and turned into a null result.
            return projection.getVisibleRegion().latLngBounds;
        }
        catch( IllegalStateException e ) {
            MPDebugLog.LogE("g3", "IllegalStateException caught: " + e.getMessage() );
        }
        return null;
    }

     final MPIMapProvider getProvider() {
        return mapProvider;
    }

     final float getZoom() {
        // Falls back to zoom 15 before any camera position is known.
        return cameraPosition != null ? cameraPosition.getZoom() : 15.0f;
    }

    final MPLatLng getCenter() {
        return center;
    }

     final void refreshCameraPosition() {
        // Requires that a non-null map provider has been set.
        cameraPosition = mapProvider.getCameraOperator().getCameraPosition();
    }

     /**
      * Like refreshCameraPosition, this needs a provider. getVisibleBounds then reads the new
      * projection.
      */
     final void refreshProjection() {
        projection = mapProvider.getCameraOperator().getProjection();
    }
}
