/*
 * Checks under Robolectric that device location fixes pass from Android's LocationManager into a
 * PositionProvider and on to the map's position marker, and that each link can be cut. createMap
 * puts a MapView in an activity window, waits for its GoogleMap, then creates a MapControl that
 * shows the user position. The test starts the provider on that map, registers it with QuadaRix,
 * and feeds fixes through fix. After each test, destroy resets QuadaRix's static state.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quadarix.googlemaps.MPMapConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import map.PositionProvider;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    /**
     * Set by the getMapAsync callback, so it stays null until the main looper has run that
     * callback.
     */
    private GoogleMap googleMap;
    private MapControl mapControl;

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void deviceLocationReachesProviderAndMap() {
        createMap();
        Context context = RuntimeEnvironment.getApplication();
        PositionProvider provider = new PositionProvider(context);

        // As MapController's navigate does.
        provider.startPositioning(googleMap);
        QuadaRix.setPositionProvider(provider);
        fix(56.1502, 10.2004);
        // The marker appears only after the fix has passed through the provider on the main
        // looper, so the test polls rather than asserting at once.
        DemoSolution.idleUntil(() -> positionMarker() != null && positionMarker().isVisible());

        assertEquals(56.1502, provider.getLatestPosition().getPoint().getLat(), 1e-9);
        assertEquals(10.2004, provider.getLatestPosition().getPoint().getLng(), 1e-9);
        LatLng shown = positionMarker().getPosition();
        assertEquals(56.1502, shown.latitude, 1e-9);
        assertEquals(10.2004, shown.longitude, 1e-9);

        // Cleared from QuadaRix while the provider runs on: its fixes no longer reach the map.
        QuadaRix.setPositionProvider(null);
        assertNull(QuadaRix.getPositionProvider());
        fix(56.1505, 10.2008);
        // The provider still runs, so its latest position moves to 56.1505. Waiting for that
        // proves the fix was handled before the marker is checked.
        DemoSolution.idleUntil(() -> provider.getLatestPosition().getPoint().getLat() == 56.1505);
        // The marker still shows the first fix, 56.1502, 10.2004.
        assertEquals(shown, positionMarker().getPosition());

        // Stopped, as stopNavigate does: the device's fixes no longer reach the provider.
        provider.stopPositioning();
        fix(56.1499, 10.2000);
        // No wait is needed: fix idles the looper, so a delivered fix would already show here.
        assertEquals(56.1505, provider.getLatestPosition().getPoint().getLat(), 1e-9);
        assertEquals(shown, positionMarker().getPosition());
    }

    /** A MapView in an activity's window and MapControl.create, as MapController sets them up. */
    private void createMap() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.getMapAsync(map -> googleMap = map);
        mapView.onCreate(null);
        DemoSolution.idleUntil(() -> googleMap != null);
        MapControl.create(new MPMapConfig.Builder(activity, googleMap, "google-key", mapView)
                .setShowUserPosition(true)
                .setShowFloorSelector(true).build(), (control, error) -> {
            assertNull(error);
            mapControl = control;
        });
        DemoSolution.idleUntil(() -> mapControl != null);
    }

    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // The provider asks for a fix a second at most: let the clock pass that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The time stamps are taken after the clock has moved, so the fix carries the advanced
        // times.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the simulated location to the registered listeners before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position presenter's marker (tagged "-<MIBD>-"), or null. */
    private Marker positionMarker() {
        for (Marker marker : googleMap.getMarkers()) {
            // The equals call is made on the constant, so markers with a null tag are skipped
            // without error.
            if ("-<MIBD>-".equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }
}
