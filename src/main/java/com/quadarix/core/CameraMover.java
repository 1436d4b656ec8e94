package com.quadarix.core;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLngBounds;

/**
 * Static camera helpers. Null inputs make each call a no-op.
 */
final class CameraMover {

        /**
        * Moves the camera to focus on the point specified, keeping the tilt and bearing of the given camera position.
        *
        * @param mapProvider The map provider for the actual map implementation.
        * @param cameraPosition The current camera position.
        * @param point The point for the camera to focus on.
        * @param animate Specifies whether or not the positioning should be accompanied by a camera animation.
        * @param zoom A zoom level to apply on the camera; the current zoom is kept if it is not positive.
        * @param duration Specifies the duration of the camera movement animation.
        * @param cameraEventListener Event Listener for Camera Events
        */
        static void moveCameraToPoint(MPIMapProvider mapProvider, MPCameraPosition cameraPosition, MPPoint point, boolean animate, float zoom, int duration, MPCameraEventListener cameraEventListener) {
            // If any argument is null, nothing moves and the listener is never called.
            if (mapProvider != null && cameraPosition != null && point != null) {
                // A zoom of zero or less keeps the current zoom. Tilt and bearing are always
                // carried over from the given position.
                MPCameraPosition.Builder updatedCameraPositionBuilder = new MPCameraPosition.Builder().setTarget(point.getLatLng()).setZoom(zoom > 0 ? zoom : cameraPosition.getZoom()).setTilt(cameraPosition.getTilt()).setBearing(cameraPosition.getBearing());
                MPCameraPosition updatedPosition = updatedCameraPositionBuilder.build();
                if (animate) {
                    // A duration of 0 uses the animation overload without a duration.
                    if (duration == 0) {
                        mapProvider.getCameraOperator().animateCamera(updatedPosition, cameraEventListener);
                    } else {
                        mapProvider.getCameraOperator().animateCamera(updatedPosition, duration, cameraEventListener);
                    }
                } else {
                    mapProvider.getCameraOperator().moveCamera(updatedPosition);
                    // A plain move has no animation callback, so FINISHED is reported
                    // synchronously here.
                    if (cameraEventListener != null) {
                        cameraEventListener.onCameraEvent(MPCameraEvent.FINISHED);
                    }
                }
            }
        }

    /**
     * Moves the camera to fit the bounds specified, without padding.
     *
     * @param mapProvider The map provider for the actual map implementation.
     * @param bounds A LatLngBounds holding the area to fit in the map view.
     * @param animate Specifies whether or not the positioning should be accompanied by a camera animation.
     */
    static void moveCameraToBounds(MPIMapProvider mapProvider, MPLatLngBounds bounds, boolean animate) {
        if (mapProvider != null && bounds != null) {
            if (animate) {
                // Bounds are fitted with a padding of 0.
                mapProvider.getCameraOperator().animateCamera(bounds, 0);
            } else {
                mapProvider.getCameraOperator().moveCamera(bounds, 0);
            }
        }
    }



}
