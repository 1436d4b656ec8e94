/*
 * Defines a push source of positions: the SDK registers its listeners through add, the provider
 * calls each of them with every new position, and remove stops delivery to that listener.
 */
package com.quadarix.core;

/**
 * A source of the user's position. Set it with QuadaRix.setPositionProvider; the SDK then adds
 * its position listeners to it, and the provider calls them with every position it gets.
 */
public interface MPPositionProvider {

    void addOnPositionUpdateListener(OnPositionUpdateListener listener);

    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);
}
