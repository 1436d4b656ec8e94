// Stand-in for the maker's native common library (micommon), which can't be had: the bounding box
// of a geometry, by its south-west and north-east corners.
package com.mapspeople.micommon;

public final class MICoordinateBounds {
    private final MICoordinate southwest;
    private final MICoordinate northeast;

    public MICoordinateBounds(MICoordinate southwest, MICoordinate northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public MICoordinate getSouthwest() {
        return southwest;
    }

    public MICoordinate getNortheast() {
        return northeast;
    }
}
