package com.quadarix.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class provides functionality for parsing JSON strings and converting objects to string representations.
 * It also supports registration of custom type adapters.
 * </p>
 */

public class MPJsonParser {

    /**
     * This map is static and shared, so an adapter registered by any caller applies to every later
     * parse and toJson call.
     */
    private static final HashMap<Type, Object> typeAdapters = new HashMap<>();
    private static Gson gson;

    static {
        // The default adapters are put before createGson runs below, so the first Gson already
        // carries them. A later registration for the same type replaces one of them.
        typeAdapters.put( MPGeometry.class, new MPLocationGeometryDeserializer() );
        typeAdapters.put( MPPolygonGeometry.class, new MPPolygonGeometry.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPMultiPolygonGeometry.class, new MPMultiPolygonGeometry.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPPoint.class, new MPPoint.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPRouteStep.class, new MPRouteStep.CustomDeserializer() );

        // A Gson object does not change after creation, so adapters added later only take effect
        // through a rebuild.
        gson = createGson();
    }

    /**
     * Parse the specified JSON string to the specified class
     * @param jsonString the JSON string
     * @param tClass the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON string
     */
    public static <T> T parse( String jsonString, Class<T> tClass ) {
        // Gson returns null for a null string. A malformed string throws its syntax exception to
        // the caller.
        return gson.fromJson( jsonString, tClass );
    }

    /**
     * Parse the specified JSON JsonElement to the specified class
     * @param jsonElement the JSON JsonElement
     * @param tClass the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON JsonElement
     */
    public static <T> T parse( JsonElement jsonElement, Class<T> tClass ) {
        return gson.fromJson( jsonElement, tClass );
    }

    /**
     * Parse the specified JSON JsonElement to the specified class type
     * @param json JSON JsonElement
     * @param tType the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON JsonElement
     */
    public static <T> T parse( JsonElement json, Type tType ) {
        return gson.fromJson( json, tType );
    }

    /**
     * Parse the specified JSON InputStream to the specified class
     * @param jsonStream the JSON InputStream
     * @param tClass the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON InputStream
     */
    public static <T> T parse( InputStream jsonStream, Class<T> tClass ) {
        // InputStreamReader without a charset decodes with the platform default. Neither the
        // reader nor the stream is closed here, so the caller keeps ownership of the stream.
        return gson.fromJson( new InputStreamReader( jsonStream ), tClass );
    }

    /**
     * Parse the specified JSON string to the specified class type
     * @param jsonString the JSON string
     * @param tType the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON string
     */
    public static <T> T parse( String jsonString, Type tType ) {
        return gson.fromJson( jsonString, tType );
    }

    /**
     * Parse the specified JSON InputStream to the specified class type
     * @param jsonStream the JSON InputStream
     * @param tType the class type
     * @param <T> the type
     * @return an instance of the specified class populated from the JSON input stream
     */
    public static <T> T parse( InputStream jsonStream, Type tType ) {
        return gson.fromJson( new InputStreamReader( jsonStream ), tType );
    }

    /**
     * Convert an object to a JSON string
     * @param object the object to convert
     * @param tClass the class of the object to convert
     * @param <T> the type
     * @return a JSON string representing the object
     */
    public static <T> String toJson( T object, Class<T> tClass ) {
        return gson.toJson( object, tClass );
    }

    /**
     * Convert an object to a JSON string
     * @param object the object to convert
     * @param tType the type of the object to convert
     * @param <T> the type
     * @return a JSON string representing the object
     */
    public static <T> String toJson( T object, Type tType ) {
        return gson.toJson( object, tType );
    }

    /**
     * Convert an object to a JSON string
     * @param object the object to convert
     * @param <T> the type
     * @return a JSON string representing the object
     */
    public static <T> String toJson( T object ) {
        return gson.toJson( object );
    }

    /**
     * Only static methods exist, so no instance is ever needed.
     */
    private MPJsonParser() { }

    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        for ( Map.Entry<Type, Object> entry : typeAdapters.entrySet() ) {
            builder.registerTypeAdapter( entry.getKey(), entry.getValue() );
        }
        return builder.create();
    }

    /**
     * Register a type adapter
     * @param type the type
     * @param typeAdapter the type adapter
     */
    public static void registerTypeAdapter(Type type, Object typeAdapter) {
        // put returns the previous adapter or null. The comparison is by identity, so registering
        // the same instance again skips the rebuild, while an equal but distinct instance still
        // triggers one.
        Object oldInstance = typeAdapters.put( type, typeAdapter );
        // Rebuild whenever the registered adapter changed, also when one is replaced
        if ( oldInstance != typeAdapter ) {
            // Calls made after this point use the new Gson. Objects parsed earlier are unaffected.
            gson = createGson();
        }
    }

}
