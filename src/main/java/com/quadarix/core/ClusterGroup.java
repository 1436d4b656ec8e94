package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A group of locations that is shown as a single cluster location.
 */
final class ClusterGroup {
    /**
     * Kept sorted by numeric id after every update, because computeId sorts it in place.
     */
    private final ArrayList<MPLocation> locations = new ArrayList<>();
    private final MPClusterIconAdapter iconAdapter;

    private String clusterId;
    private MPLatLng center;
    private MPLocation clusterLocation;

    /**
     * @return The list of locations in this cluster.
     * Updating should be done via {@link #updateLocations}, {@link #merge}.
     */
    final List<MPLocation> getLocations() {
        return locations;
    }

    /**
     * Creates the location that represents this cluster, if not created yet.
     */
    final MPLocation getClusterLocation() {
        if (clusterLocation == null) {
            // Built lazily from the current center, on the first location's floor.
            clusterLocation = new MPLocation.Builder(clusterId).setFloorIndex(locations.get(0) != null ? locations.get(0).getFloorIndex() : 0).setPosition(new MPPoint(center.getLat(), center.getLng(), locations.get(0) != null ? locations.get(0).getFloorIndex() : 0.0)).build();
            // The id comes from a random UUID, so it changes each time the cluster location is
            // rebuilt.
            clusterLocation.setDataId(UUID.randomUUID().hashCode());
            clusterLocation.isClusterGroup = true;
            clusterLocation.getPropertyData().kind = "cluster";
            clusterLocation.getPropertyData().type = locations.get(0) != null ? locations.get(0).getType() : "clusterWithNoType";

        }

        return clusterLocation;
    }

    /**
     * Sorting makes the id independent of insertion order. For example, numeric ids 7 and 3 give
     * "ClusterGroup-37".
     */
    private String computeId() {
        Collections.sort(locations, (lhs, rhs) -> compareLocationIds(lhs, rhs));

        final StringBuilder builder = new StringBuilder();
        builder.append(ClusterGroup.class.getSimpleName());
        builder.append("-");
        for (MPLocation location : locations) {
            builder.append(location.getDataId());
        }

        return builder.toString();
    }

    private static int compareLocationIds(MPLocation lhs, MPLocation rhs) {
        return Integer.compare(lhs.getDataId(), rhs.getDataId());
    }

    /**
     * Expects at least two non-null locations. This is checked only when assertions are enabled.
     */
    ClusterGroup(List<MPLocation> locations, MPClusterIconAdapter iconAdapter) {
        assert locations.size() > 1 && !locations.contains(null);

        this.iconAdapter = iconAdapter;
        updateLocations(locations);
    }

    /**
     * Merges the locations of argument ClusterGroup into this cluster. Does nothing if argument is null.
     *
     * @param toMerge The ClusterGroup from which to merge.
     */
    void merge(ClusterGroup toMerge) {
        if (toMerge != null) {
            // Copies toMerge's locations into this cluster. toMerge itself is left unchanged.
            updateLocations(toMerge.locations);
        }
    }

    /**
     * Adds the supplied locations to this cluster and recomputes its center and id.
     *
     * @param updatedLocations The list of locations with which to update this.
     */
    void updateLocations(List<MPLocation> updatedLocations) {
        // Removing first keeps a location that is already present from being added twice.
        locations.removeAll(updatedLocations);
        locations.addAll(updatedLocations);

        center = computeCenter(locations);
        clusterId = computeId();
        // Cleared so the next getClusterLocation rebuilds with the new center and id.
        clusterLocation = null;

        for (final MPLocation location : locations) {
            location.isClustered = true;
        }
    }

    /**
     * @return the string id of the cluster.
     */
    String getId() {
        return clusterId;
    }

    /**
     * Retrieves the view model that represents this ClusterGroup.
     *
     * @param projection  The current MPIProjection.
     * @param displayRule The MPDisplayRule that applies to this ClusterGroup.
     * @return The MPViewModel that represents this in the scene, or null if it is not visible.
     */
    MPViewModel createViewModel(MPIProjection projection, MPDisplayRule displayRule) {
        MPViewModel viewModel = null;

        // Returns null when the cluster is empty or the rule is not visible at this zoom.
        if (locations.size() > 0) {
            final float zoom = projection.getZoom();
            // Truncated toward zero. For example, zoom 18.7 with native zoom 17 gives 1.
            final int zoomOffset = (int) (projection.getZoom() - projection.getNativeZoom());

            if (displayRule.isVisibleAtZoom(zoom, zoomOffset)) {
                clusterLocation = getClusterLocation();

                // With an icon adapter, the icon is built from all locations. Otherwise the view
                // model gets the location count.
                if (iconAdapter != null) {
                    viewModel = new MPClusterViewModel(clusterLocation, displayRule, zoom, zoomOffset,
                            iconAdapter.getImage(locations));
                } else {
                    viewModel = new MPClusterViewModel(clusterLocation, displayRule, zoom, zoomOffset,
                            locations.size());
                }
            }
        }

        return viewModel;
    }

    /**
     * Computes the averaged center of this cluster from its locations.
     *
     * @param locations The MPLocations to be taken into account.
     * @return A MPLatLng that represents the averaged position.
     */
    private static MPLatLng computeCenter(ArrayList<MPLocation> locations) {
        // An empty list has no center.
        if (locations.size() == 0) {
            return null;
        }

        if (locations.size() == 0) {
            return new MPLatLng(0, 0);
        }

        double totLat = 0;
        double totLng = 0;
        // Plain mean of latitudes and longitudes. For example, (10,20) and (12,24) give (11,22).
        double N = locations.size();

        for (MPLocation location : locations) {
            final double lat = location.getPosition().getLat();
            final double lng = location.getPosition().getLng();

            totLat += lat;
            totLng += lng;
        }

        return new MPLatLng(totLat / N, totLng / N);
    }

    /**
     * Bounds enclosing every location's point.
     */
    MPLatLngBounds getBounds() {
        MPLatLngBounds.Builder bb = new MPLatLngBounds.Builder();
        for (MPLocation location : locations) {
            bb.include(location.getPoint().getLatLng());
        }
        return bb.build();
    }

    /**
     * @return The LatLng of this ClusterGroup
     */
    MPLatLng getCenter() {
        return center;
    }
}
