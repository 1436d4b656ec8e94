/*
 * Gson type token describing an ArrayList of MPVenue for generic parsing.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class VenueListStringToken extends TypeToken<ArrayList<MPVenue>> {
}
