/*
 * Three ways to turn the camera when fitting a route into view.
 */
package com.quadarix.core;

/**
 * How the camera turns when it fits a route: north up, along the route's first step, or along
 * the line from the route's start to its end.
 */
public enum MPCameraViewFitMode {
    NORTH_ALIGNED,
    FIRST_STEP_ALIGNED,
    START_TO_END_ALIGNED
}
