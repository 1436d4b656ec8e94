/*
 * Gson-mapped pair of an index and its string-to-string label map.
 */
package com.quadarix.core;

import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

final class LabelIndexEntry
{
    @SerializedName("index")
    int index;
    @SerializedName("labels")
    HashMap<String, String> labels;
}
