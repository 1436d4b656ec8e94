package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void drawablesOfTheAppAndTheSdkLoadFromTheGeneratedR() {
        Bitmap available = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                com.parkpnp.parkoffice.R.drawable.available_marker);
        Bitmap occupied = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.occupied_marker);

        assertEquals(48, available.getWidth());
        int free = available.getPixel(24, 24);
        int taken = occupied.getPixel(24, 24);
        assertTrue(Color.green(free) > Color.red(free));
        assertTrue(Color.red(taken) > Color.green(taken));
    }
}
