/*
 * Type token capturing ArrayList<MPDerivedGeometry> for the string parse path.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class DerivedGeometryListStringToken extends TypeToken<ArrayList<MPDerivedGeometry>> {
}
