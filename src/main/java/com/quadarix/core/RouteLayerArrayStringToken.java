package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 *  Helper class to parse JSON.
 */
 class RouteLayerArrayStringToken extends TypeToken<RouteLayer[]> {}
