/*
 * The states a location source reports, from not initialized to available or unavailable.
 */
package com.quadarix.core;

/**
 * The status of a location source.
 */
public enum MPLocationSourceStatus {
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
