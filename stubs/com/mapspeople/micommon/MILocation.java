// Stand-in for the maker's native common library (micommon), which can't be had: the location
// service's view of a location, with what a query and a filter look at. Two locations are equal
// when their data ids are.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

public final class MILocation {
    private final int dataId;
    private final String locationId;
    private final String name;
    private final ArrayList<String> aliases;
    private final String description;
    private final String externalId;
    private final String typeName;
    private final ArrayList<Integer> groupIds;
    private final int floorIndex;
    private final MICoordinate position;
    private final MICoordinateBounds bounds;
    private final EnumSet<MILocationStatus> status;
    private final boolean searchable;

    /**
     * @param dataId      the numeric data id the location repository gave the location; queries
     *                    answer with these ids
     * @param locationId  the location id; a filter's locations name these ids
     * @param name        the name, searched by a query text (may be null)
     * @param aliases     other names, searched by a query text (may be null)
     * @param description the description, searched by a query text (may be null)
     * @param externalId  the external id, searched by a query text (may be null)
     * @param typeName    the name of the location's type, searched by a query text (may be null)
     * @param groupIds    the ids of the groups the location belongs to (its venue, building and
     *                    categories, as the location repository's indexOfGroup gives them); a query
     *                    text also matches these groups' names and aliases (may be null)
     * @param floorIndex  the floor index, compared with a filter's floor index
     * @param position    the position; a filter's map extent must contain it when bounds is null
     * @param bounds      the bounding box of the location's shape, or null for a point; a filter's
     *                    map extent must intersect it
     * @param status      the status; a location without ACTIVE is never returned (not null)
     * @param searchable  whether the location may be found; a filter leaves out locations that
     *                    aren't, unless it ignores the searchable status
     */
    public MILocation(int dataId, String locationId, String name, ArrayList<String> aliases, String description,
                      String externalId, String typeName, ArrayList<Integer> groupIds, int floorIndex,
                      MICoordinate position, MICoordinateBounds bounds, EnumSet<MILocationStatus> status,
                      boolean searchable) {
        this.dataId = dataId;
        this.locationId = locationId;
        this.name = name;
        this.aliases = aliases;
        this.description = description;
        this.externalId = externalId;
        this.typeName = typeName;
        this.groupIds = groupIds;
        this.floorIndex = floorIndex;
        this.position = position;
        this.bounds = bounds;
        this.status = status;
        this.searchable = searchable;
    }

    public int getDataId() {
        return dataId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getTypeName() {
        return typeName;
    }

    public ArrayList<Integer> getGroupIds() {
        return groupIds;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public MICoordinate getPosition() {
        return position;
    }

    public MICoordinateBounds getBounds() {
        return bounds;
    }

    public EnumSet<MILocationStatus> getStatus() {
        return status;
    }

    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MILocation && ((MILocation) o).dataId == dataId;
    }

    @Override
    public int hashCode() {
        return dataId;
    }
}
