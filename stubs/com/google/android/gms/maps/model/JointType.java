// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// the polyline joint type constant the code uses (value as the SDK's).
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {
    }
}
