/*
 * Groups map locations whose on-screen icon bounds overlap into ClusterGroup objects.
 * clusterLocations projects each location, builds an R-tree of the icon rectangles of visible
 * ones, and passes it to mergeClusters. mergeClusters tests each unclustered item against its
 * R-tree neighbours. From single markers it makes new groups; into existing groups it folds its
 * neighbours. It also puts each new group's own location into items, so the next pass can merge
 * groups further. Up to 10 passes run, stopping when a pass creates no group. The groups are then
 * turned into view models and written to the shared MapControlState.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.davidmoten.rtree.Entries;
import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;

final class ClusterManager {

    /**
     * Receives the final groups, and is asked for groups that clusterMap no longer holds.
     */
    private final MapControlState clusterStore;
    /**
     * Maps each group's own location (getClusterLocation) to its group; the same locations also
     * appear in items.
     */
    private final HashMap<MPLocation, ClusterGroup> clusterMap = new HashMap<>();
    /**
     * The working set: it starts as the input locations, and after each pass merged members are
     * replaced by their group's location.
     */
    private final ArrayList<MPLocation> items = new ArrayList<>();
    private final MPIProjection projection;
    private final MPClusterIconAdapter iconAdapter;

    ClusterManager(MapControlState clusterStore, MPClusterIconAdapter iconAdapter, MPIProjection projection) {
        this.clusterStore = clusterStore;
        this.iconAdapter = iconAdapter;
        this.projection = projection;
    }


    final List<MPViewModel> clusterLocations(List<MPLocation> locations) {
        // Both collections are reset, so groups from an earlier call never carry over; only the
        // store keeps them.
        clusterMap.clear();
        items.clear();
        items.addAll(locations);

        int numClusters;
        // The first condition is always true, so the bound that matters is 10 passes.
        for (int i = 0; i < Integer.MAX_VALUE && i < 10; ++i) {

            // Begin clustering.
            // Project the locations to screen positions
            HashMap<MPLocation, Point> points = new HashMap<>();
            for (MPLocation loc : items) {
                Point sp = projection.toScreenLocation(loc.getPoint().getLatLng());
                // Locations the projection cannot place are left out of points, which also makes
                // mergeClusters skip them.
                if (sp == null) continue;
                points.put(loc, sp);
            }

            // Build a spatial index over the icon bounds of the visible locations
            RTree<MPLocation, Geometry> spatialIndex;
            {
                List<Entry<MPLocation, Geometry>> list = new ArrayList<>();
                for (Map.Entry<MPLocation, Point> entry : points.entrySet()) {
                    MPLocation key = entry.getKey();
                    Point value = entry.getValue();
                    MPDisplayRule rule = QuadaRix.getDisplayRule(key);
                    // The second argument is zoom minus native zoom truncated to an int, e.g. 21.7
                    // - 20 gives 1.
                    if (rule == null || !rule.isVisibleAtZoom(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom())))
                        continue;
                    // The flag is reset only for visible locations, before mergeClusters reads it
                    // in this pass.
                    key.isClustered = false;

                    Bitmap image = null;
                    // An existing group is indexed by its group icon at the group's centre, so its
                    // rectangle covers what is drawn for it.
                    if (key.isClusterGroup && clusterMap.containsKey(key)) {
                        // Use the icon and center of the existing ClusterGroup
                        ClusterGroup clusterGroup = clusterMap.get(key);
                        MPViewModel clusterViewModel = clusterGroup.createViewModel(projection, rule);
                        if (clusterViewModel != null) {
                            image = clusterViewModel.getImage();
                            value = projection.toScreenLocation(clusterGroup.getCenter());
                            if (value == null) continue;
                        }
                    }
                    if (image == null)
                        image = key.getIconPair().first;

                    // The index stores icon-sized rectangles, so two entries are neighbours
                    // exactly when their icons overlap on screen.
                    Rectangle item = computeBounds(image, value);
                    list.add(Entries.entry(key, item));
                }
                spatialIndex = RTree.create(list);
            }

            // Begin second step of clustering, evaluate relations between clusterItems + clusterGroups.
            numClusters = mergeClusters(spatialIndex, points);

            // Clustering can lead to new merges between previously unmerged clusterItems or cluster-groups.
            // Continue as long as new merges can be found.
            if (numClusters <= 0) {
                break;
            }
        }

        // Unwrap overlays.
        List<MPViewModel> markerOverlays = new ArrayList<>(clusterMap.size());
        for (Map.Entry<MPLocation, ClusterGroup> entry : clusterMap.entrySet()) {
            ClusterGroup value = entry.getValue();
            if (value != null) {
                final ClusterGroup clusterGroup = entry.getValue();
                // The rule comes from the group's first member, so every group must have at least
                // one location or get(0) throws.
                final MPDisplayRule rule = QuadaRix.getData().getDisplayRuleRef().get().getLocationRule(clusterGroup.getLocations().get(0));
                MPViewModel viewModel = clusterGroup.createViewModel(projection, rule);
                if (viewModel != null) markerOverlays.add(viewModel);
            }
        }

        // The store's groups are replaced wholesale by this call's result.
        clusterStore.clearClusterGroups();
        for (Map.Entry<MPLocation, ClusterGroup> entry : clusterMap.entrySet()) {
            ClusterGroup value = entry.getValue();
            clusterStore.addClusterGroup(value);
        }
        return markerOverlays;
    }


    /**
     * Makes one pass over items. Groups and removals are gathered first and applied only after the
     * loop, because adding to or removing from items while the for-each runs would throw
     * ConcurrentModificationException. New groups therefore join items, and so the search, only in
     * the next pass. The return value is the count of new groups.
     */
    private int mergeClusters(final RTree<MPLocation, Geometry> spatialIndex, final HashMap<MPLocation, Point> markerPointMap) {
        ArrayList<ClusterGroup> clusterGroups = new ArrayList<>();
        final ArrayList<MPLocation> removals = new ArrayList<>();
        for (MPLocation thisClusterItem : items) {
            // Skips items already grouped and those with no screen position.
            if (thisClusterItem.isClustered || !markerPointMap.containsKey(thisClusterItem)) {
                continue;
            }

            // The item's own icon is used here even for a group, whereas the index may hold the
            // group's image for it.
            Bitmap image = thisClusterItem.getIconPair().first;
            if (image == null)
                continue;

            final Point thisClusterPoint = markerPointMap.get(thisClusterItem);
            final Rectangle item = computeBounds(image, thisClusterPoint);

            // Determine any possible neighbours.
            List<MPLocation> neighbours = new ArrayList<>();
            // Returns every indexed entry whose rectangle intersects this one, which includes the
            // item itself when it is visible.
            spatialIndex.search(item).forEach(itemHolder -> {
                neighbours.add(itemHolder.value());
            });

            // Evaluate those neighbours
            List<MPLocation> toBeClustered = new ArrayList<>();
            for (MPLocation n : neighbours) {
                // Visibility is checked for thisClusterItem, not for n, so an item invisible at
                // this zoom gathers no neighbours.
                final MPDisplayRule rule = QuadaRix.getDisplayRule(thisClusterItem);
                if (rule == null || !rule.isVisibleAtZoom(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom())))
                    continue;

                // A group takes a neighbouring group whole (merged and dropped below; canCluster
                // rejects the group itself). For a single marker a neighbouring group is expanded
                // into its member locations, and each member is tested individually.
                if (n.isClusterGroup) {
                    final ClusterGroup nextClusterGroup = clusterMap.get(n);
                    if (nextClusterGroup != null && thisClusterItem.isClusterGroup) {
                        if (canCluster(thisClusterItem, n))
                            toBeClustered.add(n);
                    } else if (nextClusterGroup != null) {
                        for (MPLocation member : nextClusterGroup.getLocations()) {
                            if (canCluster(thisClusterItem, member))
                                toBeClustered.add(member);
                        }
                    }
                } else {
                    if (canCluster(thisClusterItem, n)) {
                        toBeClustered.add(n);
                    }
                }
            }

            if (toBeClustered.size() > 0) {
                // Merge into the existing ClusterGroup.
                if (thisClusterItem.isClusterGroup) {
                    ClusterGroup clusterGroup = clusterMap.get(thisClusterItem);
                    // Could be null, if the current clustergroup has been merged into another clusterGroup.
                    if (clusterGroup != null) {
                        for (MPLocation toBeMerged : toBeClustered) {
                            // A group still in clusterMap is absorbed and dropped from both the
                            // map and items.
                            if (toBeMerged.isClusterGroup && clusterMap.containsKey(toBeMerged)) {
                                clusterGroup.merge(clusterMap.get(toBeMerged));
                                clusterMap.remove(toBeMerged);
                                removals.add(toBeMerged);
                            } else if (toBeMerged.isClusterGroup && clusterStore.getClusterGroup(toBeMerged.getLocationId()) != null) {
                                clusterGroup.merge(clusterStore.getClusterGroup(toBeMerged.getLocationId()));
                            } else if (!toBeMerged.isClusterGroup) { // NOT clusterGroup.
                                removals.add(toBeMerged);
                                clusterGroup.updateLocations(Collections.singletonList(toBeMerged));
                            }
                        }
                    }
                } else { // item is Single marker.
                    ArrayList<MPLocation> clusterItemsToCluster = new ArrayList<>();
                    clusterItemsToCluster.add(thisClusterItem);

                    for (MPLocation toBeMerged : toBeClustered) {
                        // Neighbours already marked clustered are left out of the new group.
                        if (toBeMerged.isClustered)
                            continue;

                        clusterItemsToCluster.add(toBeMerged);
                    }

                    // Fewer than two means every neighbour was already clustered, so no group is
                    // made.
                    if (clusterItemsToCluster.size() < 2)
                        continue;

                    final ClusterGroup clusterGroup = new ClusterGroup(clusterItemsToCluster, iconAdapter);
                    // All members leave items, and the group's own location is added to items
                    // after the loop.
                    removals.addAll(clusterItemsToCluster);
                    clusterGroups.add(clusterGroup);
                }
            }
        }

        for (ClusterGroup cg : clusterGroups) {
            final MPLocation group = cg.getClusterLocation();
            items.add(group);
            clusterMap.put(group, cg);
        }
        items.removeAll(removals);
        return clusterGroups.size();
    }

    /**
     * The rectangle is centred on the point, using integer half sizes; a 31x40 icon at (100, 200)
     * spans x 85 to 115 and y 180 to 220.
     */
    private Rectangle computeBounds(Bitmap image, Point point) {
        int w = image.getWidth();
        int h = image.getHeight();
        return Geometries.rectangle(point.x - w / 2, point.y - h / 2,
                point.x + w / 2, point.y + h / 2);
    }


    /**
     * Two locations cluster only when both have a type, their types match ignoring case, their
     * data ids differ, neither is a venue, building or floor, and they share a floor index.
     */
    private boolean canCluster(MPLocation a, MPLocation b) {
        return b != null &&
                a.getType() != null && b.getType() != null && (
                a.getType().equalsIgnoreCase(b.getType()) && // Has same type
                        a.getDataId() != b.getDataId() &&
                        a.getBaseType() != MPLocationBaseType.VENUE &&
                        a.getBaseType() != MPLocationBaseType.BUILDING &&
                        a.getBaseType() != MPLocationBaseType.FLOOR &&

                        b.getBaseType() != MPLocationBaseType.VENUE &&
                        b.getBaseType() != MPLocationBaseType.BUILDING &&
                        b.getBaseType() != MPLocationBaseType.FLOOR &&
                        // Floor index is equal
                        (a.getFloorIndex() == b.getFloorIndex())
        );
    }

}
