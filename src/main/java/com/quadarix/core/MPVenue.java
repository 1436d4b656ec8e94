/*
 * Gson target for a venue; nothing changes after loading except groupIndex. It implements MPEntity
 * as an area rather than a point and derives its position from the centre of its bounds on the
 * default floor.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPMapStyle;

import java.util.List;

/**
 * A venue as the sync service describes it: its ids, its route graph, the floor shown first, its
 * floor tiles and their styles, and its bounds.
 */
public class MPVenue implements MPEntity {

    @SerializedName("id")
    private String id;

    @SerializedName("administrativeId")
    private String administrativeId;

    @SerializedName("venueInfo")
    private MPVenueInfo venueInfo;

    @SerializedName("graphId")
    private String graphId;

    /**
     * Gson leaves 0 when "defaultFloor" is absent, and getPosition then uses 0 as the floor.
     */
    @SerializedName("defaultFloor")
    private int defaultFloor;

    @SerializedName("tilesUrl")
    private String tilesUrl;

    @SerializedName("mapStyles")
    private List<MPMapStyle> mapStyles;

    @SerializedName("defaultMapStyle")
    private MPMapStyle defaultMapStyle;

    @SerializedName("bounds")
    private MPLatLngBounds bounds;

    /**
     * The id of the venue's location group, set when the groups are built.
     */
    transient int groupIndex;

    public String getId() {
        return id;
    }

    public String getAdministrativeId() {
        return administrativeId;
    }

    public MPVenueInfo getVenueInfo() {
        return venueInfo;
    }

    public String getGraphId() {
        return graphId;
    }

    public int getDefaultFloor() {
        return defaultFloor;
    }

    public String getTilesUrl() {
        return tilesUrl;
    }

    public List<MPMapStyle> getMapStyles() {
        return mapStyles;
    }

    public MPMapStyle getDefaultMapStyle() {
        return defaultMapStyle;
    }

    public MPLatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Always false, since a venue is placed by its bounds rather than by a single point.
     */
    public boolean isPoint() {
        return false;
    }

    /**
     * @return the centre of the bounds, on the default floor
     */
    public MPPoint getPosition() {
        // Builds a new point on each call; bounds must be set, as their centre is read twice.
        return new MPPoint(bounds.getCenter().getLat(), bounds.getCenter().getLng(), defaultFloor);
    }
}
