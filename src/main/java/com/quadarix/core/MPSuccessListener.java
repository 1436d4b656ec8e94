/*
 * A callback with a single method, so it can be given as a lambda.
 */
package com.quadarix.core;

/**
 * Told when an operation on the map has been carried out.
 */
public interface MPSuccessListener {
    void onSuccess();
}
