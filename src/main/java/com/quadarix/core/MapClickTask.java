package com.quadarix.core;

import android.content.Context;
import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles ordering of the Locations in the click bunch and the click dispatching itself (both to the Location and Map click listeners)
 */

final class MapClickTask implements Runnable {
    Context context;
    MPIProjection projection;
    MPLatLng center;
    OnLocationSelectedListener locationSelectedListener;
    MPOnMapClickListener mapClickListener;
    int floorIndex;
    ArrayList<MPLocation> filteredLocations;

    /**
     * floorIndex is the floor the extent query looks on; filtered holds the only locations that
     * may count as clicked.
     */
    MapClickTask(final MPLatLng clickPoint, final MPIProjection mapProjection, final OnLocationSelectedListener onClickListener, final Context ctx, final int floorIndex,
                 final ArrayList<MPLocation> filtered, final MPOnMapClickListener onMapClickListener) {
        center = clickPoint;
        projection = mapProjection;
        locationSelectedListener = onClickListener;
        context = ctx;
        this.floorIndex = floorIndex;
        filteredLocations = filtered;
        mapClickListener = onMapClickListener;
    }

    @Override
    public final void run() {
        if (context == null) {
            return;
        }
        Point point = projection.toScreenLocation(center);
        assert point != null;
        // Half of the scaled 48 value. If it scales to 96 px, the radius is 48 px and the box is
        // 96 px square.
        int touchRadius = DisplayHelper.scaleByDensity(48) >> 1;

        // Screen y grows downward, so north is y minus the radius.
        Point northEast = new Point(point.x + touchRadius, point.y - touchRadius);
        Point southWest = new Point(point.x - touchRadius, point.y + touchRadius);
        MPLatLng ne = projection.fromScreenLocation(northEast);
        MPLatLng sw = projection.fromScreenLocation(southWest);
        // Stops when the projection cannot map a corner.
        if (ne == null || sw == null) {
            return;
        }
        MPMapExtend bbox = new MPMapExtend(sw, ne);

        List<MPLocation> clicked = QuadaRix.getInstance().getLocationsInExtend(bbox, floorIndex);

        // Keep only the filtered locations that contain the point and are larger than about a third of the touch area
        float bboxArea = (float) bbox.area() * 0.3402778F;
        ArrayList<MPLocation> touchedLocations = new ArrayList<>(clicked.size());
        if (!clicked.isEmpty()) {
            // Walks backwards, so touchedLocations starts in reverse order of clicked, and the
            // stable sort keeps that order for ties.
            for (int i = clicked.size(); --i >= 0; ) {
                MPLocation location = clicked.get(i);
                if (filteredLocations.contains(location)
                        && location.getGeometry().getArea() > bboxArea
                        && location.getGeometry().isInside(center)) {
                    touchedLocations.add(location);
                }
            }
        }

        // Locations containing the point come first, then the rest in increasing order of their area value. The sort is stable.
        if (!touchedLocations.isEmpty()) {
            Collections.sort(touchedLocations, (l1, l2) -> {
                MPGeometry g1 = l1.getGeometry();
                MPGeometry g2 = l2.getGeometry();
                boolean isInside1 = g1.isInside(center);
                boolean isInside2 = g2.isInside(center);
                if (isInside1 != isInside2) {
                    // The Location containing the point goes in front
                    return isInside1 ? -1 : 1;
                }

                // Otherwise arrange them in increasing order of size
                float area1 = (g1 instanceof MPMultiPolygonGeometry ? ((MPMultiPolygonGeometry) g1).areaAround(center) : ((MPPolygonGeometry) g1).areaAround(center));
                float area2 = (g2 instanceof MPMultiPolygonGeometry ? ((MPMultiPolygonGeometry) g2).areaAround(center) : ((MPPolygonGeometry) g2).areaAround(center));
                if (area1 < area2) {
                    return -1;
                } else {
                    return (area1 > area2 ? 1 : 0);
                }
            });
        }

        // Call the map click listener if that's not null
        if (mapClickListener != null) {
            List<MPLocation> result = (touchedLocations.isEmpty() ? new ArrayList<MPLocation>() : touchedLocations);
            // Returning true stops the location selection below.
            boolean override = mapClickListener.onMapClick(center, result);
            if (override) {
                return;
            }
        }

        // Call the Location selection listener if the click has not been overridden at the top level, and there is actually a location clicked
        if (!touchedLocations.isEmpty()) {
            // After sorting, the first entry has the smallest area around the point;
            // locationSelectedListener must be non-null here.
            MPLocation topLoc = touchedLocations.get(0);
            if (topLoc != null) {
                locationSelectedListener.onLocationSelected(topLoc);
            }
        }
    }
}
