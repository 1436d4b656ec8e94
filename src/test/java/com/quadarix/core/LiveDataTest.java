/*
 * Checks live data on a demo map against a local LiveBroker. Tests enable or disable domains on
 * mapControl, watch the topics the broker has subscribed, publish updates to it, and read back
 * listener calls, the locations' live updates and the widths of marker icons. Topics have the form
 * source/building/floor/location/domain, with + and # as wildcards. load starts the broker and a
 * ready map before each test, and destroy clears live data and waits for the broker to have no
 * subscriptions before tearing QuadaRix down.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.MPLiveTopic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import servers.LiveBroker;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    // The topics that live data subscribes for the availability of a location in view.
    private static final String RECEPTION = "demo/+/+/room-reception/availability";
    /**
     * Used to check that a location off the shown floor gets neither a subscription nor an update.
     */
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
        // Each update is recorded as the location id and its availability, so checks can look for
        // exact strings such as room-reception true.
        map.mapControl.enableLiveData("availability", location -> updates.add(location.getLocationId() + " "
                + location.getLiveUpdate("availability").getAvailabilityProperty().isAvailable()));
        panUntil(() -> broker.subscriptions().contains(RECEPTION));
        // Odense is a floor up.
        assertFalse(broker.subscriptions().contains(ODENSE));
        // The stored state of the topics subscribed (livedata-state.json) comes first.
        map.idleUntil(() -> updates.contains("room-aalborg false"));
        // Its time, 2024-05-02T09:15:00.000Z, is read as UTC whatever the device's zone.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only around the read and put back in finally, so later tests
        // keep the device's zone even if the assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
        try {
            assertEquals(1714641300000L, QuadaRix.getLocationById("room-aalborg").getLiveUpdate("availability")
                    .getLastModifiedTimestamp());
        } finally {
            TimeZone.setDefault(zone);
        }

        // Odense is published first, so by the time the reception update has reached the listener,
        // the missing Odense entry shows that an update for a location off the shown floor is not
        // handed on.
        broker.publish("demo/building-hq/floor-hq-10/room-odense/availability", update("room-odense"));
        broker.publish("demo/building-hq/floor-hq-0/room-reception/availability", update("room-reception"));

        map.idleUntil(() -> updates.contains("room-reception true"));
        assertFalse(updates.contains("room-odense true"));
    }

    @Test
    public void disableLiveDataUnsubscribes() {
        map.mapControl.enableLiveData("availability", location -> { });
        panUntil(() -> broker.subscriptions().contains(RECEPTION));

        // Disabling the only enabled domain leaves no topics.
        map.mapControl.disableLiveData("availability");

        map.idleUntil(() -> broker.subscriptions().isEmpty());
    }

    @Test
    public void enablingOnAnIdleMapSubscribesTheLocationsInView() {
        map.mapControl.enableLiveData("availability", location -> { });
        // No pan here: the subscription has to come from the view the ready map already shows.
        map.idleUntil(() -> broker.subscriptions().contains(RECEPTION));

        map.mapControl.enableLiveData("occupancy", location -> { });
        map.idleUntil(() -> broker.subscriptions().contains("demo/+/+/room-reception/occupancy"));
    }

    @Test
    public void combinedTopicsGoWhenOneDomainIsDisabled() {
        // The data set's three domains (livedata-active.json): one topic per location covers them all.
        for (String domain : Arrays.asList("availability", "occupancy", "temperature")) {
            map.mapControl.enableLiveData(domain, location -> { });
        }
        // With all three domains enabled, the per-domain topics are replaced by one # topic for
        // the location.
        map.idleUntil(() -> broker.subscriptions().contains("demo/+/+/room-reception/#"));

        map.mapControl.disableLiveData("availability");

        // Disabling one domain splits the combined topic back into topics for the domains that are
        // left.
        map.idleUntil(() -> !broker.subscriptions().contains("demo/+/+/room-reception/#")
                && broker.subscriptions().contains("demo/+/+/room-reception/occupancy"));
        assertFalse(broker.subscriptions().contains(RECEPTION));
    }

    @Test
    public void updateOnTheParentTopicOfAWildcardSubscriptionIsHandedOn() {
        List<String> heard = new CopyOnWriteArrayList<>();
        LiveDataManager manager = LiveDataManager.getInstance();
        // The manager is used directly, without the map, to subscribe a topic built from only the
        // source and a location id.
        manager.setOnReceivedLiveUpdateListener((topic, update) -> heard.add(topic.topicString()));
        MPLiveTopic reception = LiveTopicCriteria.getBuilder("demo").setLocationId("room-reception").build();
        manager.subscribeTopics(Arrays.asList(reception));
        try {
            map.idleUntil(() -> broker.subscriptions().contains("demo/+/+/room-reception/#"));

            // Published to the topic with no domain level; a # subscription matches that parent
            // level too, and the update must reach the listener.
            broker.publish("demo/building-hq/floor-hq-0/room-reception", update("room-reception"));

            map.idleUntil(() -> heard.contains("demo/building-hq/floor-hq-0/room-reception"));
        } finally {
            // Unsubscribed in finally so that the topic does not outlive the test even when it
            // fails.
            manager.unsubscribeTopic(reception);
        }
    }

    @Test
    public void updateWithoutListenerDrawsBadgeOnMarker() {
        int aalborgPlain = iconWidth("room-aalborg");
        int coffeePlain = iconWidth("poi-coffee");
        // Enabled without a listener, updates are drawn as badges on the markers.
        map.mapControl.enableLiveData("availability");
        panUntil(() -> broker.subscriptions().contains("demo/+/+/poi-coffee/availability"));
        // Aalborg's stored state draws its badge (the icon grows by the badge's room); the coffee
        // point has none stored.
        map.idleUntil(() -> iconWidth("room-aalborg") > aalborgPlain);
        // The coffee point had no stored state, so its icon keeps its plain width.
        assertEquals(coffeePlain, iconWidth("poi-coffee"));

        broker.publish("demo/building-hq/floor-hq-0/poi-coffee/availability", update("poi-coffee"));

        map.idleUntil(() -> iconWidth("poi-coffee") > coffeePlain);
        assertTrue(QuadaRix.getLocationById("poi-coffee").getLiveUpdate("availability")
                .getAvailabilityProperty().isAvailable());
    }

    /** A live update that the location is available, as a live data source publishes it. */
    private static String update(String locationId) {
        // Always reports the location as available, so listener strings end in true.
        return "{\"id\": \"" + locationId + "\", \"domainType\": \"availability\", \"properties\": {\"available\": true}}";
    }

    private int iconWidth(String locationId) {
        for (Marker marker : map.googleMap.getMarkers()) {
            // Markers are matched by their tag, which holds the location id.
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
        // An array holds the count because a lambda can't change a local variable.
        int[] tick = {0};
        map.idleUntil(() -> {
            // idleUntil calls this check over and over; the camera moves on the first call and
            // then on every 25th, so the first pan happens at once.
            if (tick[0]++ % 25 == 0) {
                map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DemoMap.VENUE_CENTER, 19));
            }
            return condition.getAsBoolean();
        });
    }
}
