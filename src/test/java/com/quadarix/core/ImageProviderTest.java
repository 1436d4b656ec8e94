/*
 * Checks the image provider and the map's icon loader against the demo server. requestsFor counts
 * the requests the server recorded for a path, which tells fetches from the server apart from
 * cache hits. loadImage and fetchIcon turn the asynchronous callbacks into return values by
 * waiting on DemoSolution.idleUntil. DemoSolution.offline and online switch whether the server
 * answers, and destroy tears QuadaRix down after each test.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    private static long requestsFor(String path) {
        // Counts exact path matches among every request the server has recorded, including ones
        // made while loading the solution, so callers compare the count with one taken before.
        return DemoSolution.server().requests().stream().map(RecordedRequest::getPath).filter(path::equals).count();
    }

    private static Bitmap loadImage(String url) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Image and error are stored in one array, so a single null check shows that the callback
        // has run.
        QuadaRix.getImageProvider().loadImageAsync(url, (image, error) -> result.set(new Object[]{image, error}));
        DemoSolution.idleUntil(() -> result.get() != null);
        // A load that reports an error fails the test before any image is returned.
        assertNull(result.get()[1]);
        return (Bitmap) result.get()[0];
    }

    /** Fetches the image through the map's icon loader, as a display rule does; gives its key and error. */
    private static Object[] fetchIcon(String url, int width, int height) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        MapIconLoader.getInstance().fetchImage(url, width, height, (key, error) -> result.set(new Object[]{key, error}));
        DemoSolution.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void demoIconLoadsOnceFromServerThenFromCache() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        String url = QuadaRix.getDisplayRule(QuadaRix.getLocationById("poi-coffee")).getIconUrl();
        // The server records paths without the host, so the URL is cut from /icons on to match
        // them.
        String path = url.substring(url.indexOf("/icons"));
        long before = requestsFor(path);

        Bitmap first = loadImage(url);
        Bitmap second = loadImage(url);

        assertNotNull(first);
        assertEquals(first, second);
        // Both loads together add a single request, so the second one was served without going to
        // the server.
        assertEquals(before + 1, requestsFor(path));

        // With the provider's cache cleared and the server offline, the third load still gives an
        // image of the same width and makes no request, so it is served from something clearCache
        // left in place.
        QuadaRix.getImageProvider().clearCache();
        DemoSolution.offline();
        Bitmap third = loadImage(url);
        assertEquals(first.getWidth(), third.getWidth());
        assertEquals(before + 1, requestsFor(path));
    }

    @Test
    public void failedImagesAreReportedWithTheLoadedOnes() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        AtomicReference<Object[]> result = new AtomicReference<>();

        // One URL exists and one doesn't; the callback gets images in the same order, null where a
        // load failed, and one error for the batch.
        QuadaRix.getImageProvider().loadImagesAsync(List.of("https://assets.example/icons/coffee.png", "https://assets.example/icons/none.png"),
                (images, error) -> result.set(new Object[]{images, error}));
        DemoSolution.idleUntil(() -> result.get() != null);

        List<Bitmap> images = (List<Bitmap>) result.get()[0];
        MIError error = (MIError) result.get()[1];
        assertNotNull(images.get(0));
        assertNull(images.get(1));
        assertEquals(MIError.IMAGEPROVIDER_LOADER_NO_RESULT_ERROR, error.code);
    }

    // The map's icon loader.

    @Test
    public void anIconThatFailedToLoadIsFetchedWhenAskedForAgain() {
        assertNull(DemoSolution.load(DemoSolution.KEY));
        String tile = "https://assets.example/tiles/demo/default/0/17/69249/40717.png";

        DemoSolution.offline();
        // While offline the fetch reports an error; the fetch made after going back online must
        // request the icon again instead of keeping that failure.
        assertNotNull(fetchIcon(tile, 32, 32)[1]);
        DemoSolution.online();
        Object[] loaded = fetchIcon(tile, 32, 32);

        assertNull(loaded[1]);
        // The key given to the callback is the one the loader has cached the bitmap under.
        assertTrue(MapIconLoader.getInstance().hasCachedBitmap((String) loaded[0]));
    }

    @Test
    public void anIconFetchedWithAWidthOf0KeepsItsWidth() {
        assertNull(DemoSolution.load(DemoSolution.KEY));

        // A width of 0 with a height of 12: the icon keeps its width of 24 while its height
        // becomes 12.
        Object[] loaded = fetchIcon("https://assets.example/icons/coffee.png", 0, 12);

        assertNull(loaded[1]);
        // getBitmapOrDefault gives a pair whose first value is the bitmap.
        Bitmap icon = MapIconLoader.getInstance().getBitmapOrDefault((String) loaded[0]).first;
        assertEquals(24, icon.getWidth());
        assertEquals(12, icon.getHeight());
    }
}
