package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * IndoorAtlas position provider configuration parameters.
 */
public class MPIndoorAtlasConfig implements MPPositionProviderConfig {

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    @SerializedName("floorMapping")
    private Map<String, Integer> floorMapping; // mapping of IndoorAtlas floors to QuadaRix floor indices

    @SerializedName("priority")
    private Integer priority;

    /**
     * Get IndoorAtlas key
     * @return IndoorAtlas key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the QuadaRix floor index associated with the specified IndoorAtlas floor name
     * @param indoorAtlasFloor IndoorAtlas floor number
     * @return QuadaRix floor index, or null
     */
    public Integer getMappedFloorIndex( int indoorAtlasFloor ) {
        // Mapping keys are strings, so the int is converted first: floor 2 looks up "2".
        String strFloorIndex = String.valueOf( indoorAtlasFloor );

        // The result is null when there is no mapping, no entry, or an entry whose value is null.
        if ( null != floorMapping && floorMapping.containsKey( strFloorIndex ) ) {
            return floorMapping.get( strFloorIndex );
        }
        return null;
    }

    @Override
    public int getPriority() {
        // A missing priority becomes Integer.MAX_VALUE, the largest int.
        return ( priority != null ) ? priority : Integer.MAX_VALUE;
    }

    /**
     * Get IndoorAtlas secret
     * @return IndoorAtlas secret
     */
    public String getSecret() {
        return secret;
    }
}
