/*
 * Models a map location that Gson reads from a GeoJSON feature, plus transient state filled in
 * afterwards. initialize() must run after reading: it parses the floor and derives the anchor
 * position, which getPosition, getPoint, getBounds, isDisplayable and toMILocation rely on. The
 * repository then sets the numeric ids. The map code sets the view flags, the live updates and the
 * live badge, which getIconPair lays over the display rule's icon. updateFrom moves a newer copy's
 * data into a stored instance, reset clears the view state, and the Builder makes locations
 * outside the data with empty properties.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationStatus;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.livedata.LiveUpdate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;

/**
 * A place of a solution: a venue, a building, a floor, an area, a room or a point of interest.
 * Read from a GeoJSON feature {"id", "geometry", "properties"}, whose properties hold the keys
 * LocationRecord names. The "status" property is a set of bits, 1 active and 2 searchable; a
 * location without it is both. Two locations are equal when their ids are.
 */
public class MPLocation implements MPEntity {

    /**
     * Bits of the status property. status() treats a missing value as both bits set, that is 3.
     */
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_SEARCHABLE = 2;

    @SerializedName("id")
    private String id;

    @SerializedName("geometry")
    private MPGeometry geometry;

    @SerializedName("properties")
    private LocationRecord properties;

    /**
     * The floor index and the anchor on that floor, taken from the properties by initialize().
     */
    private transient int floorIndex;
    /**
     * Null when there is no anchor property and the geometry is neither a polygon nor a point, as
     * with a multipolygon and no anchor; such a location is not displayable.
     */
    private transient MPPoint position;

    /**
     * The numeric id and the source id the location repository gives the location.
     */
    private transient int dataId;
    private transient int sourceId;

    /**
     * View state that other classes in the package read and write directly. reset() clears all of
     * these except useTypeDisplayRule and isClusterGroup.
     */
    transient boolean useTypeDisplayRule;
    transient boolean excluded;
    transient boolean isClustered;
    transient boolean isClusterGroup;
    transient boolean selected;
    transient boolean highlighted;

    /**
     * The latest live update of each domain type, and the badge drawn from them.
     */
    private transient HashMap<String, LiveUpdate> liveUpdates = new HashMap<>();
    private transient AlignedLayer liveBadge;

    /**
     * Package-private no-argument constructor for Gson and the Builder. The transient fields keep
     * their defaults until initialize() or the repository sets them.
     */
    MPLocation() {
    }

    public String getLocationId() {
        return id;
    }

    /**
     * These getters read properties, which is null only before initialize() or outside the
     * Builder, so they throw if called on a location read but not yet initialized.
     */
    public String getName() {
        return properties.name;
    }

    public String getExternalId() {
        return properties.externalId;
    }

    public String getType() {
        return properties.type;
    }

    /**
     * @return the base type its "locationType" names; POI for any other or none
     */
    public MPLocationBaseType getBaseType() {
        // Matches the enum names ignoring case, so "room" or "Room" gives ROOM, while an unknown
        // value such as "desk" gives POI.
        String locationType = properties.locationType;
        if (locationType != null) {
            for (MPLocationBaseType baseType : MPLocationBaseType.values()) {
                if (baseType.name().equalsIgnoreCase(locationType)) {
                    return baseType;
                }
            }
        }
        return MPLocationBaseType.POI;
    }

    /**
     * @return the shape, or for a location without one its anchor point
     */
    public MPGeometry getGeometry() {
        return geometry != null ? geometry : position;
    }

    /**
     * @return true for a location without a shape
     */
    public boolean isPoint() {
        // A location with neither geometry nor anchor gets null from getGeometry, so it is not a
        // point.
        return getGeometry() instanceof MPPoint;
    }

    /**
     * @return the anchor point, on the location's floor
     */
    public MPPoint getPosition() {
        return position;
    }

    /**
     * @return a copy of the anchor point, which the caller may change
     */
    public MPPoint getPoint() {
        return position != null ? new MPPoint(position.getLat(), position.getLng(), floorIndex) : null;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    /**
     * @return the bounding box of the shape, or of the anchor point for a location without one
     */
    public MPLatLngBounds getBounds() {
        // A polygon or multipolygon gives its box converted to MPLatLng. A point location gives a
        // zero-size box at its anchor, and one with no shape and no anchor gives null.
        MICoordinateBounds bounds = getCoordinateBounds();
        if (bounds != null) {
            return new MPLatLngBounds(new MPLatLng(bounds.getSouthwest().getLat(), bounds.getSouthwest().getLng()),
                    new MPLatLng(bounds.getNortheast().getLat(), bounds.getNortheast().getLng()));
        }
        return position != null ? new MPLatLngBounds(position.getLatLng(), position.getLatLng()) : null;
    }

    /**
     * @param key a property key, or the name of a custom field ("fields")
     * @return the property's value, the custom field's value, or null
     */
    public Object getProperty(String key) {
        // Known keys return the raw property value, so "fields" gives the whole map and a known
        // key always wins over a custom field of the same name. Any other key is looked up among
        // the custom fields; getProperty("capacity") returns that field's value, or null when
        // there are no fields or no such field.
        switch (key) {
            case "externalId": return properties.externalId;
            case "name": return properties.name;
            case "status": return properties.status;
            case "type": return properties.type;
            case "imageURL": return properties.imageUrl;
            case "venue": return properties.venue;
            case "fields": return properties.fields;
            case "floor": return properties.floor;
            case "floorName": return properties.floorName;
            case "building": return properties.building;
            case "categories": return properties.categories;
            case "activeFrom": return properties.activeFrom;
            case "activeTo": return properties.activeTo;
            case "aliases": return properties.aliases;
            case "description": return properties.description;
            case "locationType": return properties.locationType;
            case "contact": return properties.contact;
            case "displayRule": return properties.displayRule;
            case "anchor": return properties.anchor;
            case "bookable": return properties.bookable;
            default:
                MPDataField field = properties.fields != null ? properties.fields.get(key) : null;
                return field != null ? field.getValue() : null;
        }
    }

    final LocationRecord getPropertyData() {
        return properties;
    }

    final int getDataId() {
        return dataId;
    }

    final void setDataId(int dataId) {
        this.dataId = dataId;
    }

    final void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Returns isClusterGroup, not isClustered.
     */
    final boolean isCluster() {
        return isClusterGroup;
    }

    final void setSelected(boolean selected) {
        this.selected = selected;
    }

    final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * A location is shown when it is active and has an anchor.
     */
    final boolean isDisplayable() {
        // Uses the bits from status(): a status of 2, searchable only, is not displayable, and a
        // missing status counts as active.
        return position != null && (status() & STATUS_ACTIVE) != 0;
    }

    final LiveUpdate getLiveUpdate(String domainType) {
        return liveUpdates.get(domainType);
    }

    final Collection<LiveUpdate> getLiveUpdates() {
        return liveUpdates.values();
    }

    final void setLiveUpdate(String domainType, LiveUpdate liveUpdate) {
        // Keeps one update per domain type, so a later update of the same type replaces the
        // earlier one.
        liveUpdates.put(domainType, liveUpdate);
    }

    final void setLiveBadge(AlignedLayer liveBadge) {
        this.liveBadge = liveBadge;
    }

    /**
     * @return the marker icon, the display rule's icon with the live badge on it if there is one,
     * and its cache key
     */
    final Pair<Bitmap, String> getIconPair() {
        MPDisplayRule rule = QuadaRix.getDisplayRule(this);
        String iconKey = rule != null ? rule.getLoadedIconUrl() : "";
        // Without a live badge the rule's icon is returned alone. With one, the icon and the badge
        // go to MapIconLoader as a two-layer stack, icon first, to be combined.
        if (liveBadge == null) {
            return MapIconLoader.getInstance().getBitmapOrDefault(iconKey);
        }
        ArrayDeque<AlignedLayer> layers = new ArrayDeque<>(2);
        layers.add(new AlignedLayer(iconKey, null));
        layers.add(liveBadge);
        return MapIconLoader.getInstance().getCompositeBitmap(layers);
    }

    final Bitmap getMarkerBitmap() {
        return getIconPair().first;
    }

    /**
     * Takes the floor index and the anchor from the properties: the anchor is the "anchor"
     * property, else the centre of a polygon or the point the geometry is.
     */
    final void initialize() {
        if (properties == null) {
            properties = new LocationRecord();
        }
        // The floor is a string property parsed as a whole number. A missing floor means 0, and
        // text that is not an integer makes parseInt throw NumberFormatException.
        floorIndex = properties.floor != null ? Integer.parseInt(properties.floor) : 0;
        MPPoint anchor = properties.anchor;
        // An explicit anchor wins. Otherwise a polygon gives its own position and a point gives
        // itself; other geometries get no anchor.
        if (anchor == null && geometry instanceof MPPolygonGeometry) {
            anchor = ((MPPolygonGeometry) geometry).getPosition();
        } else if (anchor == null && geometry instanceof MPPoint) {
            anchor = (MPPoint) geometry;
        }
        // The anchor is rebuilt with the parsed floor index, so position always carries floorIndex
        // whatever floor the anchor object held.
        position = anchor != null ? new MPPoint(anchor.getLat(), anchor.getLng(), floorIndex) : null;
    }

    /**
     * Takes the data of a newer copy of this location, which has been initialized; the ids the
     * repository gave and the view state stay.
     */
    final void updateFrom(MPLocation newer) {
        // The newer copy must already be initialized, because floorIndex and position are taken as
        // they are, not recomputed. The objects are shared with the newer copy, not copied.
        geometry = newer.geometry;
        properties = newer.properties;
        floorIndex = newer.floorIndex;
        position = newer.position;
    }

    /**
     * Clears the view state: selection, highlight, clustering, exclusion and live data.
     */
    final void reset() {
        selected = false;
        highlighted = false;
        isClustered = false;
        excluded = false;
        liveUpdates.clear();
        liveBadge = null;
    }

    /**
     * @return the location service's view of this location; its groups are its venue, its building
     * and its categories
     */
    final MILocation toMILocation(LocationRepository repository) {
        // Each group is looked up in the repository: venue, then building, then each category key.
        // addGroup skips an index below zero, so a venue at 3, a building not found and categories
        // at 7 and 9 give [3, 7, 9].
        ArrayList<Integer> groupIds = new ArrayList<>();
        addGroup(groupIds, repository.indexOfGroup(properties.venue));
        addGroup(groupIds, repository.indexOfGroup(properties.building));
        if (properties.categories != null) {
            for (String category : properties.categories.keySet()) {
                addGroup(groupIds, repository.indexOfGroup(category));
            }
        }
        // Status 1 maps to an ACTIVE set that is not searchable, 2 to an empty set that is
        // searchable, and a missing status to both.
        return new MILocation(dataId, id, properties.name,
                properties.aliases != null ? new ArrayList<>(Arrays.asList(properties.aliases)) : null,
                properties.description, properties.externalId, properties.type, groupIds, floorIndex,
                position != null ? new MICoordinate(position.getLat(), position.getLng()) : null,
                getCoordinateBounds(),
                (status() & STATUS_ACTIVE) != 0 ? EnumSet.of(MILocationStatus.ACTIVE) : EnumSet.noneOf(MILocationStatus.class),
                (status() & STATUS_SEARCHABLE) != 0);
    }

    private static void addGroup(ArrayList<Integer> groupIds, int groupId) {
        if (groupId >= 0) {
            groupIds.add(groupId);
        }
    }

    private int status() {
        return properties.status != null ? properties.status : STATUS_ACTIVE | STATUS_SEARCHABLE;
    }

    /**
     * @return the bounding box of a polygon or of the polygons of a multipolygon; null for a point
     */
    private MICoordinateBounds getCoordinateBounds() {
        // A multipolygon's box is the union of its polygons' boxes; the infinities let the first
        // box set every side. If no polygon gives a box, south stays +∞ and north −∞, the test
        // south <= north fails and null is returned.
        if (geometry instanceof MPPolygonGeometry) {
            return ((MPPolygonGeometry) geometry).getCoordinateBounds();
        }
        if (!(geometry instanceof MPMultiPolygonGeometry)) {
            return null;
        }
        double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        for (MPPolygonGeometry polygon : ((MPMultiPolygonGeometry) geometry).toMPPolygonGeometries()) {
            MICoordinateBounds bounds = polygon.getCoordinateBounds();
            if (bounds != null) {
                south = Math.min(south, bounds.getSouthwest().getLat());
                west = Math.min(west, bounds.getSouthwest().getLng());
                north = Math.max(north, bounds.getNortheast().getLat());
                east = Math.max(east, bounds.getNortheast().getLng());
            }
        }
        return south <= north ? new MICoordinateBounds(new MICoordinate(south, west), new MICoordinate(north, east)) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a newer copy equals the stored one, and two built locations with
        // null ids are equal.
        return o instanceof MPLocation && Objects.equals(id, ((MPLocation) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * Builds a location that isn't part of the data, such as the one a cluster of locations shows
     * as.
     */
    static final class Builder {
        /**
         * The id is null when the no-argument constructor is used.
         */
        private final String id;
        private int floorIndex;
        private MPPoint position;

        Builder() {
            this(null);
        }

        Builder(String id) {
            this.id = id;
        }

        Builder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        Builder setPosition(MPPoint position) {
            this.position = position;
            return this;
        }

        /**
         * initialize() is not called, so the floor index and position set here stay. The empty
         * properties make name, type and the like null, and status() treats the location as active
         * and searchable. With no geometry, getGeometry returns the position.
         */
        MPLocation build() {
            MPLocation location = new MPLocation();
            location.id = id;
            location.properties = new LocationRecord();
            location.floorIndex = floorIndex;
            location.position = position;
            return location;
        }
    }
}
