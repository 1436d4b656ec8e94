package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPPositionResultInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/*
 * A class representing a live update.
 */
public class LiveUpdate {

    /**
     * Each field is filled by the JSON parser from the key named in its annotation, not from a
     * constructor argument.
     */
    @SerializedName("properties")
    private HashMap<String, Object> properties;

    @SerializedName("position")
    private MPPositionResultInterface positionResult;

    @SerializedName("timestamp")
    private String timestamp; // ISO-8601 timestamp

    @SerializedName("id")
    private String id;

    @SerializedName("topic")
    private String topic;

    @SerializedName("originSourceId")
    private String originSourceId;

    @SerializedName("domainType")
    private String domainType;

    /**
     * Starts with an empty map so getProperties() and getLiveValueForKey() do not fail on an
     * update that has no properties.
     */
    LiveUpdate() {
        properties = new HashMap<>();
    }

    /**
     * The properties map is shared with the source update, not copied, so a change made through
     * either update shows in both.
     */
    LiveUpdate(LiveUpdate liveUpdate) {
        properties = new HashMap<>();
        this.id = liveUpdate.getId();
        this.topic = liveUpdate.getTopic();
        this.originSourceId = liveUpdate.getOriginSourceId();
        this.domainType = liveUpdate.getDomainType();
        this.properties = liveUpdate.getProperties();
        this.timestamp = liveUpdate.getTimestamp();
    }

    /**
     * Builds an update from an entry: the entry itself becomes the position result, its device id
     * becomes the id, and deviceId and tenantId are stored as properties.
     */
    LiveUpdate(CiscoDNAEntry ciscoDNAEntry) {
        properties = new HashMap<>();
        positionResult = ciscoDNAEntry;
        this.id = ciscoDNAEntry.getDeviceId();

        properties.put("deviceId", ciscoDNAEntry.getDeviceId());
        properties.put("tenantId", ciscoDNAEntry.getTennantId());
    }

    private String getTimestamp() {
        return timestamp;
    }

    /**
     * Get a AvailabilityProperty for this live update.
     * Some updates have certain specified properties.
     * The AvailabilityProperty is a representation of the
     * current availability of an asset.
     *
     * @return AvailabilityProperty
     */
    public AvailabilityProperty getAvailabilityProperty() {
        AvailabilityProperty property = null;
        if (getLiveValueForKey("available") != null) {
            // The cast requires the stored value to be a Boolean; any other type throws
            // ClassCastException.
            boolean isAvailable = (Boolean) getLiveValueForKey("available");
            property = new AvailabilityProperty(isAvailable, this);
        }
        return property;
    }

    /**
     * Get a CO2Property for this live update.
     * Some updates have certain specified properties.
     * The CO2Property is a representation of the
     * current CO2 status of an asset.
     *
     * @return CO2Property
     */
    public CO2Property getCO2Property() {
        CO2Property property = null;
        if (getLiveValueForKey("co2Level") != null) {
            double co2Level = (Double) getLiveValueForKey("co2Level");
            property = new CO2Property(co2Level, this);
        }
        return property;
    }

    /**
     * Get a CountProperty for this live update.
     * Some updates have certain specified properties.
     * The CountProperty is a representation of the
     * current count of an asset.
     *
     * @return CountProperty
     */
    public CountProperty getCountProperty() {
        CountProperty property = null;
        if (getLiveValueForKey("count") != null) {
            // Numbers parsed into an Object map arrive as Double, so the value is unboxed and then
            // truncated toward zero, for example 3.9 gives 3.
            int count = (int)(double) ((Double) getLiveValueForKey("count"));
            property = new CountProperty(count, this);

        }
        return property;
    }

    /**
     * The domain type of the live update.
     *
     * @return the domain type String.
     */
    public String getDomainType() {
        return domainType;
    }

    /**
     * Get a HumidityProperty for this live update.
     * Some updates have certain specified properties.
     * The HumidityProperty is a representation of the
     * current humidity level of an asset.
     *
     * @return HumidityProperty
     */
    public HumidityProperty getHumidityProperty() {
        HumidityProperty property = null;
        if (getLiveValueForKey("relativeHumidity") != null) {
            double relativeHumidity = (Double) getLiveValueForKey("relativeHumidity");
            property = new HumidityProperty(relativeHumidity, this);
        }
        return property;
    }

    /**
     * Get the ID of this live update.
     *
     * @return a String being the ID of this live update.
     */
    public String getId() {
        return id;
    }

    /**
     * The Live update is a document that is dependent on when the document was last updated
     * with the newest data.
     * <p>
     * Certain live data providers have a timestamp for their data, when this data was last
     * modified.
     * The timestamp is returned as received; when the update has none, the current date
     * is returned instead.
     *
     * @return a String containing the date when the live update data was last modified.
     */
    public String getLastModified() {
        // The fallback comes from Date.toString(), so it has a different format from a received
        // ISO-8601 timestamp.
        if (timestamp != null) {
            return timestamp;
        } else {
            return new Date().toString();
        }
    }

    /**
     * The Live update is a document that is dependent on when the document was last updated
     * with the newest data.
     * <p>
     * Certain live data providers have a timestamp for their data, when this data was last
     * modified.
     * The format of the returned date is a long presented in number of
     * milliseconds since epoch.
     *
     * @return a long presenting the number of milliseconds since epoch when the live update was
     * modified, or 0 if the timestamp can't be parsed
     */
    public long getLastModifiedTimestamp() {

        long ts;

        try {
            Date date;

            if (timestamp != null) {
                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe. The text is read as UTC, the zone of the timestamps received.
                // parse() reads only as much text as it needs, so trailing text after the
                // milliseconds is ignored. A timestamp without milliseconds fails and yields 0.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(timestamp);
            } else {
                // With no timestamp, the current time is returned, not 0.
                date = new Date();
            }
            ts = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
            ts = 0;
        }
        return ts;
    }

    /**
     * Used when you want to fetch an arbitrary property from the Live update.
     * Returns and object which will have to be casted to fit the need of the
     * property.
     *
     * ex:
     * <pre><code>
     * double value = (Double)getLiveValueForKey("temperature");
     * </code></pre>
     *
     * @param key the key of the live data you want to fetch
     * @return the data this is in the Live update
     */
    public Object getLiveValueForKey(String key) {
        // The key must not be null. "coordinates" is the only key that is converted: a nested
        // object with both latitude and longitude becomes an MPPoint.
        if (key.equals("coordinates")) {
            LinkedTreeMap existingCoordinates = (LinkedTreeMap) getProperties().get("coordinates");
            if (existingCoordinates != null) {
                if (existingCoordinates.get("latitude") != null && existingCoordinates.get("longitude") != null) {
                    double lat = (double) existingCoordinates.get("latitude");
                    double lng = (double) existingCoordinates.get("longitude");
                    return new MPPoint(lat, lng);
                }
            }
        }

        // If either coordinate is missing, the raw nested map is returned here instead of an
        // MPPoint.
        return getProperties().get(key);
    }

    /**
     * Returns null unless both nrOfPeople and capacity are present. Both values are truncated to
     * int.
     */
    public OccupancyProperty getOccupancyProperties() {
        OccupancyProperty property = null;
        if (getLiveValueForKey("nrOfPeople") != null && getLiveValueForKey("capacity") != null) {
            int nrOfPeople = (int) (double) (Double) getLiveValueForKey("nrOfPeople");
            int capacity = (int) (double) (Double) getLiveValueForKey("capacity");
            property = new OccupancyProperty(nrOfPeople, capacity, this);
        }
        return property;
    }

    /**
     * Get the original source ID of the Live update.
     *
     * @return a String being the original source ID.
     */
    public String getOriginSourceId() {
        return originSourceId;
    }

    /**
     * Get a PositionProperty for this live update.
     * Some live updates have certain specified properties.
     * The PositionProperty is a representation of the
     * current position data of an asset.
     *
     * The returned position property is a combination of the floor and coordinates
     * properties.
     *
     * @return PositionProperty
     */
    public PositionProperty getPositionProperty() {
        PositionProperty property = null;
        // Both floor and coordinates must be present. The coordinates cast fails if the nested
        // object lacks latitude or longitude, because then a map is returned instead of an
        // MPPoint.
        if (getLiveValueForKey("floor") != null && getLiveValueForKey("coordinates") != null) {
            int floor = (int) (double) ((Double) getLiveValueForKey("floor"));
            MPPoint position = (MPPoint) getLiveValueForKey("coordinates");
            property = new PositionProperty(floor, position, this);
        }
        return property;
    }

    /**
     * The position result captured from a live data provider, if one is present.
     *
     * @return the position result, or null if there is none
     */
    public MPPositionResultInterface getPositionResult() {
        return positionResult;
    }

    /**
     * Get the the properties that were recieved with this update.
     * The live update's properties is a map of the actual data
     * that was captured from the asset.
     *
     * Each key represents an actual piece of data that is captured
     * through the specified property.
     *
     * For example the "temperature" key holds the temperature value
     * that was captured.
     *
     * Example:
     * {
     *      "floor": 0,
     *      "capacity": 38,
     *      "coordinates": {
     *          "latitude": ...,
     *          "longitude": ...
     *      },
     *      "nrOfPeople": 0
     * }
     *
     * @return a HashMap with key-value properties.
     */
    public HashMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * Get a TemperatureProperty for this live update.
     * Some updates have certain specified properties.
     * The TemperatureProperty is a representation of the
     * current temperature of an asset.
     *
     * @return TemperatureProperty
     */
    public TemperatureProperty getTemperatureProperty() {
        TemperatureProperty property = null;
        if (getLiveValueForKey("temperature") != null) {
            // The temperature is truncated to an int, for example 21.7 gives 21.
            int temperature = (int) (double) (Double)getLiveValueForKey("temperature");
            property = new TemperatureProperty(temperature, this);
        }
        return property;
    }

    /**
     * The topic which this Live update is published on.
     * The format of the topic follows the Live data specification.
     *
     * @return a string representation of the topic.
     */
    public String getTopic() {
        return topic;
    }
}
