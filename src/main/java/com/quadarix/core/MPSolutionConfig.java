/*
 * Gson target for a solution's map settings; the collision handling getter never returns null,
 * because a missing value falls back on the shared default.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The map settings of a solution: the main display rule, which every type and location rule
 * falls back on, and how overlapping markers are resolved (REMOVE_LABEL_FIRST unless given).
 */
public class MPSolutionConfig {

    @SerializedName("mainDisplayRule")
    private MPImmutableDisplayRule mainDisplayRule;

    @SerializedName("collisionHandling")
    private MPCollisionHandling collisionHandling;

    MPImmutableDisplayRule getMainDisplayRule() {
        return mainDisplayRule;
    }

    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling != null ? collisionHandling : LabelConstants.DEFAULT_COLLISION_HANDLING;
    }

    /**
     * Passing null brings back the default on the next read instead of a null result.
     */
    public void setCollisionHandling(MPCollisionHandling collisionHandling) {
        this.collisionHandling = collisionHandling;
    }
}
