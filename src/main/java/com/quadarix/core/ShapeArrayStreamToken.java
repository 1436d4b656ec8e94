/*
 * Captures the Graph[] generic type for Gson parsing of graph arrays.
 */
package com.quadarix.core;

class ShapeArrayStreamToken
        extends
        com.google.gson.reflect.TypeToken<Graph[]>
{

}
