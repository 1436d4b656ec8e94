/*
 * Contract for an outside directions source that answers a point-to-point query through a route
 * result listener.
 */
package com.quadarix.core;

/**
 * A directions service outside the venue data, used for the outdoor part of a route.
 */
public interface MPDirectionsServiceExternalInterface {

    void query(MPPoint origin, MPPoint destination, MPDirectionsConfig config, OnRouteResultListener listener);
}
