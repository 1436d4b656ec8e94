// Stand-in for the venue directions and venue distance-matrix servers and for Google's Directions
// and Distance Matrix web services, as part of the local server replacement (SdkServer hands their
// requests here). Each reply is computed from the request along straight lines: distances from the
// coordinates, durations from a walking or driving speed. Google's replies carry encoded polylines;
// the venue route is one step from the origin to the destination on their floors, in the shape the
// route model reads.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

final class RouteServer {

    /** Mean Earth radius in metres. */
    private static final double EARTH_RADIUS_M = 6371009d;

    private RouteServer() {
    }

    /**
     * @return the reply to a directions or distance-matrix request, or null for any other request
     */
    static MockResponse dispatch(HttpUrl url, File data) {
        List<String> path = url.pathSegments();
        switch (url.host()) {
            case "api.quadarix.com":
                if (path.size() == 4 && path.get(1).equals("api") && path.get(2).equals("directions")) {
                    return hasKey(data, path.get(0)) ? venueDirections(url) : new MockResponse().setResponseCode(403);
                }
                break;
            case "api.venue-service.example":
                if (path.size() == 4 && path.get(1).equals("api") && path.get(2).equals("distancematrix")) {
                    return hasKey(data, path.get(0)) ? matrix(url, "walking") : new MockResponse().setResponseCode(403);
                }
                break;
            case "maps.googleapis.com":
                // Google answers REQUEST_DENIED when a Directions or Distance Matrix request has
                // no valid key parameter; these branches read no key, so every request on these
                // paths is answered.
                if (path.size() == 4 && path.get(0).equals("maps") && path.get(1).equals("api") && path.get(3).equals("json")) {
                    if (path.get(2).equals("directions")) {
                        return googleDirections(url);
                    }
                    if (path.get(2).equals("distancematrix")) {
                        return matrix(url, "driving");
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    private static boolean hasKey(File data, String key) {
        return new File(data, key).isDirectory();
    }

    /**
     * A venue route: one leg of one step in a straight line from the origin to the destination,
     * each on its floor.
     */
    private static MockResponse venueDirections(HttpUrl url) {
        double[] origin = parsePoint(url.queryParameter("origin"));
        double[] destination = parsePoint(url.queryParameter("destination"));
        if (origin == null || destination == null) {
            return invalid("origin and destination must be lat,lng,floor");
        }
        String mode = modeOf(url, "walking");
        long distance = Math.round(distance(origin, destination));
        long duration = Math.round(distance / speed(mode));

        JsonObject step = part(distance, duration, coordinate(origin, true), coordinate(destination, true));
        step.addProperty("travel_mode", mode.toUpperCase());
        step.addProperty("maneuver", "straight");
        step.addProperty("highway", "footway");
        step.addProperty("abutters", "InsideBuilding");
        step.addProperty("html_instructions", "Go to the destination");
        JsonArray geometry = new JsonArray();
        geometry.add(coordinate(origin, true));
        geometry.add(coordinate(destination, true));
        step.add("geometry", geometry);

        return route(part(distance, duration, coordinate(origin, true), coordinate(destination, true)), step);
    }

    /**
     * A Google route: one leg of one step in a straight line, with its encoded polyline.
     */
    private static MockResponse googleDirections(HttpUrl url) {
        double[] origin = parsePoint(url.queryParameter("origin"));
        double[] destination = parsePoint(url.queryParameter("destination"));
        // Google also takes addresses, place names and place IDs as origin and destination and
        // geocodes them; here anything but "lat,lng" ends in INVALID_REQUEST.
        if (origin == null || destination == null) {
            return invalid("origin and destination must be lat,lng");
        }
        String mode = modeOf(url, "driving");
        long distance = Math.round(distance(origin, destination));
        long duration = Math.round(distance / speed(mode));

        JsonObject step = part(distance, duration, coordinate(origin, false), coordinate(destination, false));
        step.addProperty("travel_mode", mode.toUpperCase());
        step.addProperty("html_instructions", "Head to the destination");
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(origin, destination));
        step.add("polyline", polyline);

        JsonObject leg = part(distance, duration, coordinate(origin, false), coordinate(destination, false));
        // Google gives the formatted address it geocodes the point to; here the query text is
        // echoed as sent, e.g. "52.1,4.3".
        leg.addProperty("start_address", url.queryParameter("origin"));
        leg.addProperty("end_address", url.queryParameter("destination"));
        return route(leg, step);
    }

    /**
     * A distance matrix: one row per origin, one element per destination, in the shape of a
     * Google Distance Matrix reply. A point is lat,lng, with the venue's ,floor after it.
     */
    private static MockResponse matrix(HttpUrl url, String defaultMode) {
        String[] origins = split(url.queryParameter("origins"));
        String[] destinations = split(url.queryParameter("destinations"));
        if (origins == null || destinations == null) {
            return invalid("origins and destinations must be given");
        }
        double speed = speed(modeOf(url, defaultMode));
        JsonArray rows = new JsonArray();
        // Google refuses a matrix request that names too many origins, destinations or elements;
        // here any number of each is answered.
        for (String origin : origins) {
            JsonArray elements = new JsonArray();
            for (String destination : destinations) {
                double[] from = parsePoint(origin);
                double[] to = parsePoint(destination);
                JsonObject element = new JsonObject();
                // Google would geocode an address here and give NOT_FOUND only when that fails;
                // here every point that is not lat,lng or lat,lng,floor is NOT_FOUND.
                if (from == null || to == null) {
                    element.addProperty("status", "NOT_FOUND");
                } else {
                    long distance = Math.round(distance(from, to));
                    element.addProperty("status", "OK");
                    element.add("distance", value(distance, distance + " m"));
                    element.add("duration", value(Math.round(distance / speed), Math.round(distance / speed) + " s"));
                }
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        // Google lists formatted addresses here, not the request's own text as sent.
        reply.add("origin_addresses", strings(origins));
        reply.add("destination_addresses", strings(destinations));
        reply.add("rows", rows);
        reply.addProperty("status", "OK");
        return json(reply);
    }

    private static MockResponse route(JsonObject leg, JsonObject step) {
        JsonArray steps = new JsonArray();
        steps.add(step);
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        // A Google route also carries overview_polyline, bounds, summary and more; here it has
        // legs alone, so a reader of those fields finds nothing.
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.add("routes", routes);
        return json(reply);
    }

    /** A leg or step: distance, duration and its two ends. */
    private static JsonObject part(long distance, long duration, JsonObject start, JsonObject end) {
        JsonObject part = new JsonObject();
        part.add("distance", value(distance, distance + " m"));
        part.add("duration", value(duration, duration + " s"));
        part.add("start_location", start);
        part.add("end_location", end);
        return part;
    }

    /**
     * Google's text is formatted for reading, such as "1.2 km" or "5 mins"; here it is always the
     * value with " m" or " s" after it, e.g. 1000 gives "1000 m".
     */
    private static JsonObject value(long value, String text) {
        JsonObject pair = new JsonObject();
        pair.addProperty("value", value);
        pair.addProperty("text", text);
        return pair;
    }

    private static JsonObject coordinate(double[] point, boolean withFloor) {
        JsonObject coordinate = new JsonObject();
        coordinate.addProperty("lat", point[0]);
        coordinate.addProperty("lng", point[1]);
        if (withFloor) {
            coordinate.addProperty("floor_index", (int) point[2]);
        }
        return coordinate;
    }

    private static JsonArray strings(String[] values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static MockResponse invalid(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "INVALID_REQUEST");
        reply.addProperty("error_message", message);
        return json(reply);
    }

    private static MockResponse json(JsonObject reply) {
        return new MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody(reply.toString());
    }

    private static String modeOf(HttpUrl url, String defaultMode) {
        String mode = url.queryParameter("mode");
        return mode == null || mode.isEmpty() ? defaultMode : mode.toLowerCase();
    }

    /** Metres per second: walking as the SDK reckons it, bicycling, and driving for the rest. */
    private static double speed(String mode) {
        switch (mode) {
            case "walking":
                return 1.4;
            case "bicycling":
                return 4.0;
            // Google times transit by timetable and driving by road and traffic; here transit and
            // every other mode but walking and bicycling run at 14 m/s, so 1000 m takes round(1000
            // / 14) = 71 s.
            default:
                return 14.0;
        }
    }

    private static String[] split(String points) {
        return points == null || points.isEmpty() ? null : points.split("\\|");
    }

    /**
     * @return {lat, lng, floor} of "lat,lng" or "lat,lng,floor" (floor 0 when absent), or null
     */
    private static double[] parsePoint(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length < 2 || parts.length > 3) {
            return null;
        }
        try {
            return new double[]{
                    Double.parseDouble(parts[0]),
                    Double.parseDouble(parts[1]),
                    parts.length == 3 ? Double.parseDouble(parts[2]) : 0};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(b[1] - a[1]) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** The points as an encoded polyline (Google's format: 1e5 degrees, zig-zag, 5-bit chunks). */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
