/*
 * Holds one route step read from a directions reply and gives it a usable geometry:
 * CustomDeserializer lets a plain Gson fill the fields, then fillGeometry decodes the encoded
 * polyline into floor-tagged coordinates for this step and every nested sub-step that arrived
 * without "geometry". The start and end accessors fall back on the first and last geometry
 * coordinate for steps built from geometry alone. The abutters string drives the three inside and
 * outside tests.
 */
package com.quadarix.core;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.PolyUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a route leg, in the shape of a Google Directions step. The venue directions server
 * adds "highway", "abutters" (the way's context: "InsideBuilding", "OutsideOnVenue", anything else
 * is outside the venue) and "geometry" (route coordinates with floors); without a geometry the
 * step's encoded polyline gives it.
 */
public class MPRouteStep {

    @SerializedName("distance")
    private MPRouteProperty distance;

    @SerializedName("duration")
    private MPRouteProperty duration;

    @SerializedName("start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName("end_location")
    private MPRouteCoordinate endLocation;

    @SerializedName("html_instructions")
    private String htmlInstructions;

    @SerializedName("maneuver")
    private String maneuver;

    @SerializedName("travel_mode")
    private String travelMode;

    @SerializedName("highway")
    private String highway;

    @SerializedName("abutters")
    private String abutters;

    @SerializedName("polyline")
    private EncodedPolyline polyline;

    /**
     * Starts empty, so Gson leaves it empty when "geometry" is absent, and that empty list is what
     * makes fillGeometry decode the polyline for the step.
     */
    @SerializedName("geometry")
    private List<MPRouteCoordinate> geometry = new ArrayList<>();

    /**
     * The sub-steps of a transit step; null otherwise.
     */
    @SerializedName("steps")
    private List<MPRouteStep> steps;

    MPRouteStep() {
    }

    /**
     * @return the coordinates the step runs along, first to last
     */
    public List<MPRouteCoordinate> getGeometry() {
        return geometry;
    }

    void setGeometry(List<MPRouteCoordinate> geometry) {
        this.geometry = geometry;
    }

    void addGeometry(MPRouteCoordinate coordinate) {
        geometry.add(coordinate);
    }

    /**
     * A step built from its geometry alone starts at the geometry's first coordinate.
     */
    public MPRouteCoordinate getStartLocation() {
        // An explicit start location always wins; the null check on geometry covers a null list
        // set through setGeometry. With neither a start location nor any geometry, null is
        // returned.
        if (startLocation == null && geometry != null && !geometry.isEmpty()) {
            return geometry.get(0);
        }
        return startLocation;
    }

    void setStartLocation(MPRouteCoordinate startLocation) {
        this.startLocation = startLocation;
    }

    void setEndLocation(MPRouteCoordinate endLocation) {
        this.endLocation = endLocation;
    }

    public MPPoint getStartPoint() {
        return getStartLocation().toPoint();
    }

    /**
     * A step built from its geometry alone ends at the geometry's last coordinate.
     */
    public MPPoint getEndPoint() {
        // Takes the last element, so a geometry of [a, b, c] ends at c; an explicit end location
        // wins whenever it is set, even if it differs from c.
        if (endLocation == null && geometry != null && !geometry.isEmpty()) {
            return geometry.get(geometry.size() - 1).toPoint();
        }
        return endLocation.toPoint();
    }

    void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    /**
     * @return the travel mode as a vehicle code, see {@link MPTravelMode#toVehicle(String)}
     */
    int getTravelModeVehicle() {
        // A null or unknown travel mode gives walking's code.
        return MPTravelMode.toVehicle(travelMode);
    }

    public String getHighway() {
        return highway;
    }

    void setHighway(String highway) {
        this.highway = highway;
    }

    public String getAbutters() {
        return abutters;
    }

    void setAbutters(String abutters) {
        this.abutters = abutters;
    }

    public String getManeuver() {
        return maneuver;
    }

    void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

    public List<MPRouteStep> getSteps() {
        return steps;
    }

    void setSteps(List<MPRouteStep> steps) {
        this.steps = steps;
    }

    void setDistanceProperty(MPRouteProperty distance) {
        this.distance = distance;
    }

    void setDurationProperty(MPRouteProperty duration) {
        this.duration = duration;
    }

    /**
     * @return the distance in metres; 0 for a step made without one
     */
    public float getDistance() {
        return distance != null ? distance.getValue() : 0;
    }

    /**
     * @return the duration in seconds; 0 for a step made without one
     */
    public float getDuration() {
        return duration != null ? duration.getValue() : 0;
    }

    public boolean isInsideBuilding() {
        // Calling equalsIgnoreCase on the constant makes a null abutters plainly false, so a step
        // without abutters counts as outside the venue.
        return "InsideBuilding".equalsIgnoreCase(abutters);
    }

    public boolean isOutsideOnVenue() {
        return "OutsideOnVenue".equalsIgnoreCase(abutters);
    }

    public boolean isOutsideVenue() {
        return !isInsideBuilding() && !isOutsideOnVenue();
    }

    void setHtmlInstructions(String htmlInstructions) {
        this.htmlInstructions = htmlInstructions;
    }

    /**
     * Replaces the geometry by the decoded polyline, on the floor of the start location. A step
     * without a polyline keeps its geometry.
     */
    public void replaceGeometryWithPolyline() {
        // A step whose JSON had no "polyline" object, or one without "points", is left as it is.
        if (polyline == null || polyline.points == null) {
            return;
        }
        // Every decoded point gets the start floor, since an encoded polyline carries only
        // latitude and longitude; with no start location the floor is 0.
        final int floorIndex = startLocation != null ? startLocation.getFloorIndex() : 0;
        final List<MPRouteCoordinate> coordinates = new ArrayList<>();
        // PolyUtil.decode expands the Google encoded polyline string into its LatLng points in
        // order.
        for (LatLng latLng : PolyUtil.decode(polyline.points)) {
            coordinates.add(new MPRouteCoordinate(latLng.latitude, latLng.longitude, floorIndex));
        }
        // The old list is swapped out rather than cleared, so a list taken earlier from
        // getGeometry keeps its old points.
        geometry = coordinates;
    }

    /**
     * Gives this step and its sub-steps that came without a geometry the one of their polyline.
     */
    private void fillGeometry() {
        // Only a missing or empty geometry is replaced; a geometry from the venue server already
        // carries floors and is kept.
        if (geometry == null || geometry.isEmpty()) {
            replaceGeometryWithPolyline();
        }
        if (steps != null) {
            // The recursion reaches sub-steps of any depth, since the plain Gson that read them
            // never ran this deserializer on them.
            for (MPRouteStep step : steps) {
                step.fillGeometry();
            }
        }
    }

    /**
     * The "polyline" object of a Google step: {"points": encoded polyline}.
     */
    private static final class EncodedPolyline {
        @SerializedName("points")
        String points;
    }

    /**
     * Reads a step field by field and then fills in its geometry from the polyline where the step
     * has none.
     */
    static final class CustomDeserializer implements JsonDeserializer<MPRouteStep> {

        /**
         * A Gson without this deserializer registered, so reading MPRouteStep here does not
         * re-enter deserialize; one instance serves all calls, as Gson is thread-safe.
         */
        private static final Gson gson = new Gson();

        @Override
        public MPRouteStep deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The whole element, sub-steps included, is read by the plain Gson before the geometry
            // pass.
            final MPRouteStep step = gson.fromJson(json, MPRouteStep.class);
            // Must follow the read, because fillGeometry needs the polyline and start location
            // that fromJson has just set.
            step.fillGeometry();
            return step;
        }
    }
}
