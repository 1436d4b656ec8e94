/*
 * Checks two build outputs under Robolectric: that the drawables of both the app's R class and the
 * SDK's R class decode to real bitmaps, and that MPJsonParser fills RouteLayer from its JSON keys,
 * including "roomIdList", which is read back through getRoomIds.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void drawablesOfTheAppAndTheSdkLoadFromTheGeneratedR() {
        Bitmap available = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                com.parkpnp.parkoffice.R.drawable.available_marker);
        Bitmap occupied = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.occupied_marker);

        // The centre of the 48-pixel-wide marker is pixel (24, 24), so the two checks below
        // compare the middle of each image: a greener pixel for the available marker and a redder
        // one for the occupied one.
        assertEquals(48, available.getWidth());
        int free = available.getPixel(24, 24);
        int taken = occupied.getPixel(24, 24);
        assertTrue(Color.green(free) > Color.red(free));
        assertTrue(Color.red(taken) > Color.green(taken));
    }

    @Test
    public void jsonParserReadsTheKeysTheAnnotationsName() {
        // The polygon's ring is closed: its last coordinate repeats the first.
        RouteLayer layer = MPJsonParser.parse("{\"id\":\"layer-1\",\"roomIdList\":[\"room-a\",\"room-b\"],"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[10.2,56.15],[10.201,56.15],[10.201,56.151],[10.2,56.15]]]}}",
                RouteLayer.class);

        assertEquals(Arrays.asList("room-a", "room-b"), layer.getRoomIds());
        assertNotNull(layer.getGeometry());
    }
}
