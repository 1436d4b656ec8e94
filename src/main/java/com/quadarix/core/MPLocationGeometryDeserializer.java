/*
 * Lets Gson read a geometry polymorphically. It reads the GeoJSON "type" field and hands the same
 * JSON back to the context to be read as the matching concrete class.
 */
package com.quadarix.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an {@link MPGeometry} as the class its GeoJSON "type" names. Other types read as null.
 */
public class MPLocationGeometryDeserializer implements JsonDeserializer<MPGeometry> {

    @Override
    public MPGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON object without "type" throws here. An unlisted type such as "LineString" gives a
        // null geometry, which MPLocation treats as having no shape.
        switch (json.getAsJsonObject().get("type").getAsString()) {
            case "Point":
                return context.deserialize(json, MPPoint.class);
            case "Polygon":
                return context.deserialize(json, MPPolygonGeometry.class);
            case "MultiPolygon":
                return context.deserialize(json, MPMultiPolygonGeometry.class);
            default:
                return null;
        }
    }
}
