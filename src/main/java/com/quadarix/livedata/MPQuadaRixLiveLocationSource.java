/*
 * Subclasses the core location source without adding behaviour. The context is passed on as a weak
 * reference, so the source does not keep it alive.
 */
package com.quadarix.livedata;

import android.content.Context;

import com.quadarix.core.MPQuadaRixLocationSource;

import java.lang.ref.WeakReference;

/**
 * The built-in location source as the location repository creates it: the solution's locations,
 * on which live data updates are shown.
 */
public class MPQuadaRixLiveLocationSource extends MPQuadaRixLocationSource {

    public MPQuadaRixLiveLocationSource(WeakReference<Context> contextRef) {
        super(contextRef);
    }
}
