package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for locating MPRouteObstacles from room IDs.
 */
final class ObstacleFinder
{

    /* ***************************************************************************
     * Private properties
     * ***************************************************************************
     */

    private final RouteLayer[] layers;

    /* ***************************************************************************
     * Package-local constructors
     * ***************************************************************************
     */

    ObstacleFinder() {
        // With no layers, findObstacles always returns an empty list.
        layers = new RouteLayer[0];
    }

    ObstacleFinder(RouteLayer[] layers) {
        this.layers = layers;
    }

    /* ***************************************************************************
     * Package-local methods
     * ***************************************************************************
     */

    /**
     * Creates an MPRouteObstacle for every match of a room ID in a layer
     *
     * @param roomIds A list of room IDs for which to return the obstacles
     * @return The MPRouteObstacles extracted from the layers that house the rooms
     */
    final List<MPRouteObstacle> findObstacles(List<String> roomIds) {
        List<MPRouteObstacle> obstacles = new ArrayList<>();

        // One obstacle is added per matching (layer, room ID) pair. A layer holding two of the
        // IDs, or a repeated ID, yields more than one obstacle for that layer.
        for(RouteLayer l : layers) {
            for(String r: roomIds) {
                if (l.getRoomIds().contains(r)) {
                    MPRouteObstacle obstacle = new MPRouteObstacle(l);
                    obstacles.add(obstacle);
                }
            }
        }

        return obstacles;
    }
}
