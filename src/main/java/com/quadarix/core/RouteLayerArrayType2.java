package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/**
 *  Helper class to parse JSON.
 */
 class RouteLayerArrayType2 extends TypeToken<RouteLayer[]> {}
