/*
 * Contract for a distance matrix source; the boolean tells whether the matrix is laid out as
 * origins to destinations.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Computes the travel distance and time from each origin to each destination.
 */
public interface MPDistanceMatrixServiceInterface {

    void getMatrix(List<MPPoint> origins, List<MPPoint> destinations, OnDistanceMatrixResultListener listener,
                   boolean matrixIsOriginsToDestinations);
}
