/*
 * Minimal directions contract taking only an origin and a destination, with no listener passed in
 * the query.
 */
package com.quadarix.core;

/**
 * A directions service: queries a route between two points and reports it to its route result
 * listener.
 */
public interface MPDirectionsServiceInterface {
    void query(MPPoint origin, MPPoint destination);
}
