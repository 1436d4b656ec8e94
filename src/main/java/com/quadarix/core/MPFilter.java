/*
 * Wraps an MIFilter for the location service. Builder collects the settings, where a floorIndex of
 * Integer.MAX_VALUE and null locations or bounds mean unset, and build copies them into a new
 * MPFilter's miFilter. describe reads the same markers back to name the settings in use. miFilter
 * is public and mutable, so settings can still change after build.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIFilter;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A location filter. A filter built without settings keeps every searchable location; each
 * setting narrows the result.
 */
public class MPFilter {

    /**
     * The filter as the location service reads it.
     */
    public final MIFilter miFilter = new MIFilter();

    public MPFilter() {
    }

    /**
     * @return the names of the settings this filter uses, comma separated; empty when it uses none
     */
    public String describe() {
        StringBuilder description = new StringBuilder();
        if (miFilter.getLocations() != null) {
            description.append("locations,");
        }
        // Integer.MAX_VALUE is the unset marker the Builder starts with, so a floor index of 0
        // counts as set.
        if (miFilter.getFloorIndex() != Integer.MAX_VALUE) {
            description.append("floorIndex,");
        }
        if (miFilter.getMapExtend() != null) {
            description.append("mapExtend,");
        }
        if (miFilter.getIgnoreLocationSearchableStatus()) {
            description.append("ignoreLocationSearchableStatus,");
        }
        // Drops the trailing comma, so "locations,floorIndex," becomes "locations,floorIndex";
        // with no settings the text is empty and nothing is removed.
        if (description.length() != 0) {
            description.deleteCharAt(description.length() - 1);
        }
        return description.toString();
    }

    public static final class Builder {
        private ArrayList<String> locations;
        /**
         * Starts at the unset marker that describe checks, so passing Integer.MAX_VALUE to
         * setFloorIndex is the same as not setting it.
         */
        private int floorIndex = Integer.MAX_VALUE;
        private MICoordinateBounds mapExtend;
        private boolean ignoreLocationSearchableStatus;

        /**
         * @param locations the ids of the locations to keep
         */
        public Builder setLocations(@NonNull List<String> locations) {
            // Copied, so later changes to the caller's list do not reach the builder.
            this.locations = new ArrayList<>(locations);
            return this;
        }

        /**
         * @param floorIndex the floor to keep locations on
         */
        public Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        /**
         * @param mapExtend the area to keep locations in
         */
        public Builder setMapExtend(@NonNull MPMapExtend mapExtend) {
            // Converted to south-west and north-east corners, the pair MICoordinateBounds takes.
            MPLatLngBounds bounds = mapExtend.toLatLngBounds();
            MPLatLng sw = bounds.getSouthWest();
            MPLatLng ne = bounds.getNorthEast();
            this.mapExtend = new MICoordinateBounds(new MICoordinate(sw.getLat(), sw.getLng()),
                    new MICoordinate(ne.getLat(), ne.getLng()));
            return this;
        }

        /**
         * @param ignoreLocationSearchableStatus true to keep locations that aren't searchable too
         */
        public Builder setIgnoreLocationSearchableStatus(boolean ignoreLocationSearchableStatus) {
            this.ignoreLocationSearchableStatus = ignoreLocationSearchableStatus;
            return this;
        }

        /**
         * Each call makes a new filter, so one builder can produce several; unset values pass
         * through as null, false or Integer.MAX_VALUE.
         */
        public MPFilter build() {
            MPFilter filter = new MPFilter();
            filter.miFilter.setLocations(locations);
            filter.miFilter.setFloorIndex(floorIndex);
            filter.miFilter.setMapExtend(mapExtend);
            filter.miFilter.setIgnoreLocationSearchableStatus(ignoreLocationSearchableStatus);
            return filter;
        }
    }
}
