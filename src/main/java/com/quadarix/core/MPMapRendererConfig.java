/*
 * Carries the settings of one render pass to the map provider as an immutable value. It is set
 * once, through the package-private constructor, and only read afterwards.
 */
package com.quadarix.core;

/**
 * What the map provider needs to draw a render pass: the projection the view models were made
 * for, whether clustering is on, how overlapping markers are resolved and the display rule of the
 * selection highlight.
 */
public class MPMapRendererConfig {

    private final MPIProjection projection;
    private final boolean clusteringEnabled;
    private final MPCollisionHandling collisionHandling;
    private final MPDisplayRule selectionDisplayRule;

    /**
     * No argument is checked, so each getter returns exactly what was passed, null included.
     */
    MPMapRendererConfig(MPIProjection projection, boolean clusteringEnabled, MPCollisionHandling collisionHandling, MPDisplayRule selectionDisplayRule) {
        this.projection = projection;
        this.clusteringEnabled = clusteringEnabled;
        this.collisionHandling = collisionHandling;
        this.selectionDisplayRule = selectionDisplayRule;
    }

    public MPIProjection getProjection() {
        return projection;
    }

    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }

    public MPDisplayRule getSelectionDisplayRule() {
        return selectionDisplayRule;
    }
}
