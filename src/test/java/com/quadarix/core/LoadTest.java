package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void demoKeyLoadsToReady() {
        assertNull(DemoSolution.load(DemoSolution.KEY));

        assertTrue(QuadaRix.isReady());
        assertEquals("venue-demo", QuadaRix.getVenues().getDefaultVenue().getId());
        assertEquals(1, QuadaRix.getBuildings().buildings.size());
        assertEquals(3, QuadaRix.getCategories().getCategoryList().size());
        assertEquals("Meeting Room Aalborg", QuadaRix.getLocationById("room-aalborg").getName());
    }
}
