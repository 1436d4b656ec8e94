/*
 * Records marker views added to the renderer, then wakes every thread waiting on the renderer's
 * lock for the markers to be ready.
 */
package com.quadarix.googlemaps.internal

import kotlin.concurrent.withLock

/**
 * mViews is extended before the lock is taken, so any waiter woken by hideChanged already sees the
 * added views.
 */
internal fun MapRenderer.onMarkersAdded(addedViews: Map<String, ViewState>) {
    mViews.plusAssign(addedViews)

    lock.withLock {
        // The flag is set while holding the same lock the waiters use, so a waiter that checks it
        // cannot miss this signal.
        markersReady.set(true)
        hideChanged.signalAll()
    }
}
