package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import servers.LiveBroker;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    // The topics that live data subscribes for the availability of a location in view.
    private static final String RECEPTION = "demo/+/+/room-reception/availability";
    private static final String ODENSE = "demo/+/+/room-odense/availability";

    private LiveBroker broker;
    private DemoMap map;

    @Before
    public void load() throws IOException {
        broker = LiveBroker.start();
        map = DemoMap.ready();
    }

    /** Live data outlives QuadaRix: its topics go, so that the next test starts without them. */
    @After
    public void destroy() {
        map.mapControl.disableLiveData("any");
        map.idleUntil(() -> broker.subscriptions().isEmpty());
        QuadaRix.destroy();
    }

    @Test
    public void listenerGetsUpdatesOfVisibleLocations() {
        List<String> updates = new CopyOnWriteArrayList<>();
        map.mapControl.enableLiveData("availability", location -> updates.add(location.getLocationId() + " "
                + location.getLiveUpdate("availability").getAvailabilityProperty().isAvailable()));
        panUntil(() -> broker.subscriptions().contains(RECEPTION));
        // Odense is a floor up.
        assertFalse(broker.subscriptions().contains(ODENSE));
        // The stored state of the topics subscribed (livedata-state.json) comes first.
        map.idleUntil(() -> updates.contains("room-aalborg false"));

        broker.publish("demo/building-hq/floor-hq-10/room-odense/availability", update("room-odense"));
        broker.publish("demo/building-hq/floor-hq-0/room-reception/availability", update("room-reception"));

        map.idleUntil(() -> updates.contains("room-reception true"));
        assertFalse(updates.contains("room-odense true"));
    }

    @Test
    public void disableLiveDataUnsubscribes() {
        map.mapControl.enableLiveData("availability", location -> { });
        panUntil(() -> broker.subscriptions().contains(RECEPTION));

        map.mapControl.disableLiveData("availability");

        map.idleUntil(() -> broker.subscriptions().isEmpty());
    }

    @Test
    public void updateWithoutListenerDrawsBadgeOnMarker() {
        int aalborgPlain = iconWidth("room-aalborg");
        int coffeePlain = iconWidth("poi-coffee");
        map.mapControl.enableLiveData("availability");
        panUntil(() -> broker.subscriptions().contains("demo/+/+/poi-coffee/availability"));
        // Aalborg's stored state draws its badge (the icon grows by the badge's room); the coffee
        // point has none stored.
        map.idleUntil(() -> iconWidth("room-aalborg") > aalborgPlain);
        assertEquals(coffeePlain, iconWidth("poi-coffee"));

        broker.publish("demo/building-hq/floor-hq-0/poi-coffee/availability", update("poi-coffee"));

        map.idleUntil(() -> iconWidth("poi-coffee") > coffeePlain);
        assertTrue(QuadaRix.getLocationById("poi-coffee").getLiveUpdate("availability")
                .getAvailabilityProperty().isAvailable());
    }

    /** A live update that the location is available, as a live data source publishes it. */
    private static String update(String locationId) {
        return "{\"id\": \"" + locationId + "\", \"domainType\": \"availability\", \"properties\": {\"available\": true}}";
    }

    private int iconWidth(String locationId) {
        for (Marker marker : map.googleMap.getMarkers()) {
            if (locationId.equals(marker.getTag())) {
                return marker.getIcon().getBitmap().getWidth();
            }
        }
        throw new AssertionError("no marker for " + locationId);
    }

    /**
     * Moves the camera over the venue every half second, as a user's pans end, until the
     * condition holds: live data makes its topics on a camera idle, once its active live data has
     * come, from the locations the map's last render drew.
     */
    private void panUntil(BooleanSupplier condition) {
        int[] tick = {0};
        map.idleUntil(() -> {
            if (tick[0]++ % 25 == 0) {
                map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DemoMap.VENUE_CENTER, 19));
            }
            return condition.getAsBoolean();
        });
    }
}
