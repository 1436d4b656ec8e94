/*
 * Contract for drawing a route: apply draws the line and the end markers, moveCamera frames the
 * points, clear removes the drawing, and a listener is told when a start or end marker is clicked.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Draws a route on the map and frames it with the camera.
 */
public interface MPIRouteRenderer {

    /**
     * Draws the route through the points, with optional start and end markers.
     *
     * @param lineColor           Color of the route line.
     * @param highlightColor      Color of the animated line.
     * @param lineWidthDp         Width of the route line in dp.
     * @param animatedLineWidthDp Width of the animated line in dp.
     * @param routeAnimationSpeed Duration of one animation run in milliseconds.
     */
    void apply(List<MPPoint> points, int lineColor, int highlightColor, int lineWidthDp, int animatedLineWidthDp,
               boolean animateRoute, boolean repeatRouteAnimation, long routeAnimationSpeed,
               MPViewModel startMarker, MPViewModel endMarker);

    /**
     * Removes what apply drew; MPDirectionsRenderer calls it when its route is cleared.
     */
    void clear();

    /**
     * Moves the camera so that all the points are in view; padding is in pixels.
     */
    void moveCamera(List<MPPoint> points, boolean animate, int durationMs, float tilt, MPCameraViewFitMode fitMode,
                    int bottomPadding, int topPadding, int leftPadding, int rightPadding);

    /**
     * Registers the listener that receives the tag of each clicked route marker.
     */
    void setOnRouteMarkerClickedListener(MPOnRouteMarkerClickedListener listener);

    interface MPOnRouteMarkerClickedListener {

        /**
         * @param tag START_MARKER or END_MARKER.
         */
        void onRouteMarkerClicked(String tag);
    }
}
