/*
 * Subclassing Gson's TypeToken keeps the RouteLayer[] type available at runtime for parsing.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class RouteLayerArrayStreamToken extends TypeToken<RouteLayer[]>{ }
