// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// the cap drawn at an end of a polyline (base class of RoundCap).
package com.google.android.gms.maps.model;

public class Cap {
    Cap() {
    }
}
