// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// initializing the SDK with a context; the stand-in needs nothing and always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static int initialize(Context context) {
        // Ignores the context; the SDK's version can return an error code.
        return 0;
    }
}
