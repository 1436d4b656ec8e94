/*
 * Loads bitmaps for URLs and keeps them in a memory cache bounded by bitmap bytes. A single load
 * rejects an invalid URL at once and answers from the cache on a hit. Otherwise it starts a
 * CachedImageTask through the background executor, whose result goes through onImageLoaded: that
 * caches a bitmap and turns a result with neither bitmap nor error into an error. A batch load
 * fans out to single loads and answers once, when the last one returns. The terminated flag,
 * shared with those callbacks, stops caching after terminate().
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.webkit.URLUtil;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's image provider. An image is taken from memory when it is there; otherwise a
 * CachedImageTask loads it from the network, or from its disk copy under the API key's images
 * folder (where a synchronised data set keeps its images too), and it is then kept in memory.
 */
public class MPImageProvider implements MPImageProviderInterface {

    /**
     * Capacity and entry sizes share the unit of 1000 bytes, so the cache bounds the total bitmap
     * bytes rather than the number of images.
     */
    private final SizedLruCache<Bitmap> images;
    /**
     * Volatile because terminate() sets it while load callbacks, which may run on another thread,
     * read it.
     */
    private volatile boolean terminated = false;

    public MPImageProvider() {
        // One eighth of the heap, in units of 1000 bytes to match sizeOf.
        images = new SizedLruCache<>((int) (Runtime.getRuntime().maxMemory() / 1000) / 8, MPImageProvider::sizeOf);
    }

    /**
     * Integer division: a bitmap of 40,000 bytes counts as 40, and one under 1000 bytes counts as
     * 0.
     */
    private static int sizeOf(Bitmap bitmap) {
        return bitmap.getByteCount() / 1000;
    }

    @Override
    public void loadImageAsync(String url, OnSingleImageLoadedListener listener) {
        // The loader drops a request for an invalid URL without an answer, so it is answered here.
        if (!URLUtil.isValidUrl(url)) {
            listener.onImageLoaded(null, new MIError(MIError.IMAGEPROVIDER_LOADER_NO_RESULT_ERROR, "No image can be loaded from: " + url, 0));
            return;
        }
        // A miss creates no value: the key's factory gives null.
        Bitmap image = images.get(new LruCacheKey<Bitmap>(url, () -> null));
        if (image != null) {
            listener.onImageLoaded(image, null);
            return;
        }
        CachedImageTask task = new CachedImageTask(new WeakReference<>(QuadaRix.getContext()), url, QuadaRix.getAPIKey());
        // The result goes through onImageLoaded, so a loaded bitmap is cached under the same URL
        // key that the lookup above uses.
        ResultCallback<Bitmap> onLoaded = (bitmap, error) -> onImageLoaded(url, bitmap, error, listener);
        BackgroundExecutor.execute(() -> task.setListener(onLoaded));
    }

    /**
     * Caches a bitmap unless the provider has been terminated. A result with neither bitmap nor
     * error gets an error here, so the listener always receives one of the two.
     */
    private void onImageLoaded(String url, Bitmap bitmap, MIError error, OnSingleImageLoadedListener listener) {
        if (bitmap != null) {
            if (!terminated) {
                images.put(new LruCacheKey<Bitmap>(url, () -> null), bitmap);
            }
        } else if (error == null) {
            error = new MIError(MIError.IMAGEPROVIDER_MISSING_BITMAP_ERROR, "No image in the data from: " + url, 0);
        }
        listener.onImageLoaded(bitmap, error);
    }

    @Override
    public void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener listener) {
        // An empty list is answered at once, because no single load would run and nothing would
        // ever call the listener.
        if (urls.isEmpty()) {
            listener.onImagesLoaded(new ArrayList<>(), null);
            return;
        }
        // Results are stored by index, so the list handed to the listener keeps the order of the
        // URLs, with null where a load failed; remaining is a one-element array so the lambdas can
        // change it.
        Bitmap[] loaded = new Bitmap[urls.size()];
        MIError[] errors = new MIError[urls.size()];
        int[] remaining = {urls.size()};
        for (int i = 0; i < urls.size(); i++) {
            final int index = i;
            loadImageAsync(urls.get(i), (bitmap, error) -> {
                boolean last;
                // The lock on loaded makes each store and the decrement one step, so callbacks
                // arriving on different threads can't lose a count.
                synchronized (loaded) {
                    loaded[index] = bitmap;
                    errors[index] = error;
                    last = --remaining[0] == 0;
                }
                // Only the callback that brings the count to zero sees last as true, so the
                // listener is called exactly once, and outside the lock.
                if (last) {
                    onImagesLoaded(loaded, errors, listener);
                }
            });
        }
    }

    /**
     * Collects the errors in URL order into one error, or null when every load succeeded. For
     * example, three URLs with the second failing give [b1, null, b3] and an error holding one
     * cause.
     */
    private static void onImagesLoaded(Bitmap[] loaded, MIError[] errors, OnMultipleImagesLoadedListener listener) {
        List<MIError> failed = new ArrayList<>();
        for (MIError error : errors) {
            if (error != null) {
                failed.add(error);
            }
        }
        MIError error = failed.isEmpty() ? null : new MIError(MIError.IMAGEPROVIDER_LOADER_NO_RESULT_ERROR, failed);
        listener.onImagesLoaded(Arrays.asList(loaded), error);
    }

    @Override
    public void clearCache() {
        images.evictAll();
    }

    @Override
    public void terminate() {
        // Loads still running answer their listeners, but keep nothing.
        terminated = true;
        images.evictAll();
    }
}
