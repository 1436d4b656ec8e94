/*
 * Declares a Gson type token for Graph[], used to deserialize JSON arrays into graphs.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class ShapeArrayStringToken extends TypeToken<Graph[]> {
}
