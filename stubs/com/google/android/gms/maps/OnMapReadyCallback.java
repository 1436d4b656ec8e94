// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// told by MapView.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
