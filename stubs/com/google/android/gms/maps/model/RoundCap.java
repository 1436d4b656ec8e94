// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// a round polyline cap; it only marks the choice.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
    }
}
