/*
 * Wraps a route layer as an obstacle, taking its room ids and polygon once at construction; later
 * reads return those same references without going back to the layer.
 */
package com.quadarix.core;

import java.util.List;

/**
 * An obstacle that a route goes around: a route layer's polygon and the rooms it lies in.
 */
public class MPRouteObstacle {

    private final List<String> locationIds;
    private final MPPolygonGeometry geometry;

    MPRouteObstacle(RouteLayer layer) {
        locationIds = layer.getRoomIds();
        geometry = layer.getGeometry();
    }

    /**
     * @return the ids of the rooms the obstacle lies in
     */
    public List<String> getLocationIds() {
        return locationIds;
    }

    public MPPolygonGeometry getGeometry() {
        return geometry;
    }
}
