/*
 * Gson holder for one access entry: index selects the node or edge, and restrictions lists the
 * names that deny access.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Access entry for one node or edge. A user holding any listed restriction is denied.
 */
final class AccessRestriction
{

    @SerializedName("index")
    public int index;
    @SerializedName("restrictions")
    public List<String> restrictions;
}
