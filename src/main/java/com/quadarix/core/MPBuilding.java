/*
 * A building parsed by Gson, with its floors indexed lazily. getFloorsByIndex builds a TreeMap
 * from the parsed floor list on first use, and the floor getters, the default floor and
 * getPosition all read that map. release() drops the map, and the next call rebuilds it from the
 * same list. Position and bounds come from the outline geometry.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.mapspeople.micommon.MICoordinateBounds;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A building as the sync service describes it: its ids, the other names it can be searched by,
 * its outline, its floors and the floor shown first.
 */
public class MPBuilding implements MPEntity {

    @SerializedName("id")
    private String id;

    @SerializedName("administrativeId")
    private String administrativeId;

    @SerializedName("aliases")
    private String[] aliases;

    @SerializedName("defaultFloor")
    private Integer defaultFloor;

    @SerializedName("floors")
    private List<MPFloor> floors;

    @SerializedName("geometry")
    MPPolygonGeometry geometry;

    /**
     * The id of the building's location group, set when the groups are built.
     */
    transient int groupIndex;

    /**
     * The floors by index, built on first use; release() drops it.
     */
    private transient TreeMap<Integer, MPFloor> floorsByIndex;

    public String getId() {
        return id;
    }

    public String getAdministrativeId() {
        return administrativeId;
    }

    public String[] getAliases() {
        return aliases;
    }

    /**
     * @return the floors, lowest index first
     */
    public List<MPFloor> getFloors() {
        // Returns a fresh list in ascending index order; for example, floors listed as 2, 0, 1
        // come back as 0, 1, 2.
        return new ArrayList<>(getFloorsByIndex().values());
    }

    /**
     * Synchronized so that only one thread builds the map. A later floor with an index already
     * seen replaces the earlier one, so floors indexed 0, 1, 1 give two entries. The map itself is
     * returned, not a copy.
     */
    public synchronized Map<Integer, MPFloor> getFloorsByIndex() {
        if (floorsByIndex == null) {
            floorsByIndex = new TreeMap<>();
            if (floors != null) {
                for (MPFloor floor : floors) {
                    floorsByIndex.put(floor.getFloorIndex(), floor);
                }
            }
        }
        return floorsByIndex;
    }

    public boolean hasFloorIndex(int floorIndex) {
        return getFloorsByIndex().containsKey(floorIndex);
    }

    public MPFloor getFloorByIndex(int floorIndex) {
        return getFloorsByIndex().get(floorIndex);
    }

    /**
     * @return the index of the floor shown first, or Integer.MAX_VALUE if the building names none
     */
    public int getDefaultFloorIndex() {
        // When no default is named, getDefaultFloor finds a floor only if one has index
        // Integer.MAX_VALUE.
        return defaultFloor != null ? defaultFloor : Integer.MAX_VALUE;
    }

    public MPFloor getDefaultFloor() {
        return getFloorByIndex(getDefaultFloorIndex());
    }

    public boolean isPoint() {
        return false;
    }

    /**
     * @return the centre of the outline, on the default floor (the lowest floor when none is named)
     */
    public MPPoint getPosition() {
        MPPoint centre = geometry.getPosition();
        MPFloor floor = getDefaultFloor();
        // Falls back to the lowest index; with no floors at all, the point gets floor index 0.
        if (floor == null && !getFloorsByIndex().isEmpty()) {
            floor = getFloors().get(0);
        }
        return new MPPoint(centre.getLat(), centre.getLng(), floor != null ? floor.getFloorIndex() : 0);
    }

    /**
     * @return the bounding box of the outline
     */
    public MPLatLngBounds getBounds() {
        MICoordinateBounds bounds = geometry.getCoordinateBounds();
        return new MPLatLngBounds(new MPLatLng(bounds.getSouthwest().getLat(), bounds.getSouthwest().getLng()),
                new MPLatLng(bounds.getNortheast().getLat(), bounds.getNortheast().getLng()));
    }

    synchronized void release() {
        // The parsed floors list is kept, so the next getFloorsByIndex call rebuilds the same map.
        floorsByIndex = null;
    }
}
