package com.quadarix.core;

/**
 * The configuration of one position provider in a solution's positioning settings.
 */
public interface MPPositionProviderConfig {

    /**
     * @return the provider's priority; a lower number is a higher priority
     */
    int getPriority();
}
