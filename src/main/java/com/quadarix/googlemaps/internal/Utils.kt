/*
 * Builds an ARGB colour int from a colour string and an optional opacity between 0 and 1.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Color
import kotlin.math.roundToInt

internal class Utils{
    companion object{
        fun convertColorInt(colorString: String?, opacity: Float?) : Int?{
            if(colorString == null) return null;
            // Opacity 0.5 gives 127.5, rounded to alpha 128; a null opacity keeps 0xFF.
            val colorAlpha = ((opacity?.times(255))?.roundToInt()) ?: 0xFF;
            val colorInt = Color.parseColor(colorString) and 0xFFFFFF;
            return colorInt or (colorAlpha shl 24)
        }
    }
}
