package com.quadarix.googlemaps.internal

import qc.o_2

/**
 * Holds no state, so one shared instance serves every marker.
 */
internal object SafeApplyHideLambda : (o_2) -> Unit {
    override fun invoke(marker: o_2) {
        marker.u(false)
    }
}
