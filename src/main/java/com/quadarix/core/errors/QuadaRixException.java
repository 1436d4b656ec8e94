/*
 * An unchecked exception that carries only a message, so callers need not declare it and no cause
 * is chained.
 */
package com.quadarix.core.errors;

/**
 * Thrown when the SDK is used in a way it does not support, such as a call made before the SDK was
 * initialized. Unchecked.
 */
public class QuadaRixException extends RuntimeException {

    public QuadaRixException(String message) {
        super(message);
    }
}
