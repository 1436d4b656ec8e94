/*
 * Carries the ArrayList<MPDerivedGeometry> type for parsing derived geometry JSON.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class DerivedGeometryListStreamToken extends TypeToken<ArrayList<MPDerivedGeometry>> {
}
