/*
 * VenueDistanceMatrixService may pass a parsed response together with a non-null error.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Receives a distance matrix, or the error that stopped it.
 */
public interface OnDistanceMatrixResultListener {
    void onDistanceMatrixResult(MPDistanceMatrixResponse response, MIError error);
}
