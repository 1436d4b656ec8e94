package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapControlTest {

    /** Floor 10's locations with a marker or a polygon. */
    private static final List<String> FIRST_FLOOR = Arrays.asList("room-odense", "room-office-102",
            "room-library", "room-quiet", "area-stairs-10", "room-elevator-10", "poi-printer", "poi-water");

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void createDrawsTheCurrentFloor() {
        DemoMap map = DemoMap.ready();

        assertNotNull(map.mapControl);
        assertEquals(0, map.mapControl.getCurrentFloorIndex());
        assertEquals("venue-demo", map.mapControl.getCurrentVenue().getId());
        assertEquals("building-hq", map.mapControl.getCurrentBuilding().getId());
        assertTrue(map.markerIds().containsAll(Arrays.asList("poi-coffee", "room-aalborg", "room-canteen")));
        assertTrue(map.polygonIds().containsAll(Arrays.asList("room-reception", "room-aalborg", "area-stairs-0")));
        for (String id : FIRST_FLOOR) {
            assertFalse(id, map.markerIds().contains(id) || map.polygonIds().contains(id));
        }
    }
}
