/*
 * Plain data holder whose fields Gson fills from, and writes to, the JSON keys named in the
 * annotations.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

public class MPDerivedGeometry {
    @SerializedName("type")
    String type;
    @SerializedName("geodataId")
    String geodataId;
    @SerializedName("geodataType")
    String geodataType;
    @SerializedName("geometry")
    MPGeometry geometry;
}
