package com.quadarix.googlemaps.internal

import android.graphics.Bitmap

import qc.c_2
import qc.o_2

internal class SafeApplyIconLambda(private val bitmap: Bitmap) : (o_2) -> Unit {
    /**
     * The bitmap is converted again on every call, so one instance can be applied to many markers.
     */
    override fun invoke(mark: o_2) {
        mark.n(c_2.d(bitmap))
    }
}
