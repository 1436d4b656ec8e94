/*
 * Runs the maps SDK's initializer as a side effect of construction, so an instance must exist
 * before renderers use the SDK's factories.
 */
package com.quadarix.googlemaps.internal

import android.content.Context
import com.google.android.gms.maps.MapsInitializer

/**
 * Initializes the maps SDK with the context, so that its factories (such as the bitmap descriptor
 * factory) can be used by the renderers.
 */
internal class ContextInitializer(context: Context) {
    init {
        MapsInitializer.initialize(context)
    }
}
