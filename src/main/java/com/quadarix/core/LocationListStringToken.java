/*
 * Gson type token for ArrayList of MPLocation, used by LocationDataCache.parseString.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class LocationListStringToken extends TypeToken<ArrayList<MPLocation>> {
}
