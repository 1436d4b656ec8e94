/*
 * Shared helpers: a log tag derived from the class name, and marker access that treats untagged
 * markers as gone.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker

/**
 * Capped at 23 characters, the Android log tag length limit.
 */
internal val Any.TAG: String get() = javaClass.simpleName.run {
    // A 30-character class name keeps only its first 23 characters.
    if (length > 23) substring(0, 23) else this
}

/**
 * A marker whose tag is null counts as absent, and both helpers skip it.
 */
internal fun safeAccess(marker: Marker?): Marker?{
    return if(marker?.tag == null) null  else marker
}

internal inline fun safeApply(marker: Marker?, block: Marker.() -> Unit){
    if(marker?.tag != null) marker.block()
}
