/*
 * Wraps a mutable list of buildings, which merge updates by id. It answers two map queries: which
 * buildings overlap given bounds, and which building is nearest a camera target.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinateBounds;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The buildings of a solution.
 */
public class MPBuildingCollection {

    final ArrayList<MPBuilding> buildings;

    MPBuildingCollection(ArrayList<MPBuilding> buildings) {
        this.buildings = buildings;
    }

    /**
     * Adds the other collection's buildings; a building with an id already here replaces that one.
     */
    void merge(MPBuildingCollection other) {
        // Each incoming building is matched against the current list, including buildings added
        // earlier in this call, so two incoming buildings with one id leave only the later one.
        for (MPBuilding building : other.buildings) {
            boolean replaced = false;
            for (int i = 0; i < buildings.size() && !replaced; i++) {
                if (buildings.get(i).getId().equals(building.getId())) {
                    buildings.set(i, building);
                    replaced = true;
                }
            }
            if (!replaced) {
                buildings.add(building);
            }
        }
    }

    /**
     * @return the buildings whose outline's bounding box overlaps the bounds
     */
    List<MPBuilding> getBuildingsInBounds(MPLatLngBounds bounds) {
        List<MPBuilding> result = new ArrayList<>();
        for (MPBuilding building : buildings) {
            // Buildings without geometry get null bounds and fail the first test.
            MICoordinateBounds outlineBounds = building.geometry != null ? building.geometry.getCoordinateBounds() : null;
            // Boxes that only touch count as overlapping, because the tests use <= and >=.
            if (outlineBounds != null
                    && outlineBounds.getSouthwest().getLat() <= bounds.getNorthEast().getLat()
                    && outlineBounds.getNortheast().getLat() >= bounds.getSouthWest().getLat()
                    && outlineBounds.getSouthwest().getLng() <= bounds.getNorthEast().getLng()
                    && outlineBounds.getNortheast().getLng() >= bounds.getSouthWest().getLng()) {
                result.add(building);
            }
        }
        return result;
    }

    /**
     * @return the building whose outline contains the target, else the one whose outline's centre
     * is nearest to it; null if no building has an outline
     */
    static MPBuilding getBuildingClosestToCameraTarget(MPLatLng target, List<MPBuilding> buildings) {
        MPPoint targetPoint = new MPPoint(target.getLat(), target.getLng());
        MPBuilding closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (MPBuilding building : buildings) {
            if (building.geometry == null) {
                continue;
            }
            // A containing building wins at once, in list order, even if an earlier building's
            // centre was nearer.
            if (building.geometry.isInside(target)) {
                return building;
            }
            double distance = building.geometry.getPosition().distanceTo(targetPoint);
            // The test is strictly less, so on equal distances the earlier building is kept; for
            // example, two centres both 10 away keep the first.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = building;
            }
        }
        return closest;
    }
}
