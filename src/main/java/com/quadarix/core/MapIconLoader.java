/*
 * Keeps marker bitmaps for the map in a process-wide singleton with two cache layers: a memory
 * cache weighted in kilobytes and a disk cache that is opened on a background thread after
 * construction. keysByHash maps each key string to an LruCacheKey whose supplier can rebuild the
 * bitmap, either by reading from disk, re-rendering, or fetching it again. The async entry points
 * run on BackgroundExecutor, store the result under a key, and report that key through
 * BitmapCacheCallback. Rendered bitmaps are keyed by an MD5 of their pixels, while URL fetches are
 * keyed by a hashCode of the URL and sizes. Getters look up the key and fall back to the error
 * bitmap in developer mode, otherwise to the default bitmap.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Manages the bitmaps used for markers.
 * <p>
 * Caches bitmaps in memory and on disk.
 */
final class MapIconLoader {

    /**
     * Returned in place of a missing bitmap when developer mode is on; defaultMarkerRes is used
     * otherwise.
     */
    static final int errorIconRes = R.drawable.misdk_ic_error_24dp;
    static final int defaultMarkerRes = R.drawable.misdk_default_marker;

    /**
     * Serves as the divisor that turns bytes into kilobyte weights (cacheSize, sizeOf), and as
     * kilo * kilo, a 1,000,000-byte stream buffer for disk reads and writes.
     */
    private final static int kilo = 1000;
    private static MapIconLoader instance = null;

    /**
     * Stays null until openDiskCache has run on the I/O executor, or if opening failed; every disk
     * read and write checks for null and then skips the disk.
     */
    private DiskLruCache diskCache = null;
    /**
     * Serializes opening, reading and writing the disk cache, so a snapshot or editor is never
     * used while another thread touches the cache.
     */
    private final Object diskLock = new Object();

    // default icon dimension, scaled by display density
    private final int iconSize = DisplayHelper.scaleByDensity(Defaults.defaultIconSize.getHeight());

    // used to track the keys of pending images to avoid duplicate parallel requests
    private final HashSet<String> pendingKeys = new HashSet<>(100);
    // the LRU cache containing the actual bitmaps
    private final SizedLruCache<Bitmap> lruBitmaps;
    // a mapping from hash keys to cache keys, written by the executor's worker threads
    private final Map<String, LruCacheKey<Bitmap>> keysByHash;
    // sizes of the fetched sized icons, by hash key
    private final Map<String, MPIconSize> iconSizes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Rendered once at iconSize and shared by every fallback path, so callers receive the same
     * Bitmap instance for every miss.
     */
    private final Bitmap defaultBitmap, errorBitmap;

    /**
     * Lazily creates the single instance under the class lock; after clearInstance the next call
     * builds a fresh instance and reopens the disk cache.
     */
    public synchronized static MapIconLoader getInstance() {
        if (instance == null) {
            instance = new MapIconLoader();
        }
        return instance;
    }

    /**
     * Clear out the memory cache, remove instance value, so it is clean slate for next session.
     */
    static synchronized void clearInstance() {
        // Both the key map and the memory cache are emptied together, so no key is left pointing
        // at an evicted entry; the disk cache is closed, and a close failure is only printed.
        if (instance != null) {
            if (instance.lruBitmaps != null) {
                instance.keysByHash.clear();
                instance.lruBitmaps.evictAll();
            }
            if (instance.diskCache != null) {
                final DiskLruCache dskCache = instance.diskCache;
                try {
                    dskCache.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        instance = null;
    }

    private MapIconLoader() {
        // maxMemory is in bytes; dividing by 1000 gives kilobytes and then taking an eighth gives
        // the budget, e.g. 256,000,000 bytes gives 256,000 KB and a budget of 32,000, the same
        // units that sizeOf returns.
        final int cacheSize = (int)(Runtime.getRuntime().maxMemory()/kilo)/8;
        lruBitmaps = new SizedLruCache<>(cacheSize, MapIconLoader::sizeOf);
        // Synchronized because worker threads from the executor write keys while other threads
        // read them.
        keysByHash = Collections.synchronizedMap(new HashMap<>());
        int markerIconResource = defaultMarkerRes;
        defaultBitmap = BitmapUtils.createBitmapFromResource(markerIconResource,0,iconSize,iconSize,true,true);
        errorBitmap = BitmapUtils.createBitmapFromResource(errorIconRes,0,iconSize,iconSize,true,true);

        // Posted rather than run inline, so the constructor does no disk I/O; until the task
        // finishes, readDiskBitmap returns null and writeDiskBitmap writes nothing.
        BackgroundExecutor.postInputOutput(this::openDiskCache);
    }

    /**
     * An empty key is what computeHash returns for a null bitmap or when MD5 is unavailable; such
     * results are reported but never stored.
     */
    private boolean isValidKey(@NonNull final String key) {
        return !key.isEmpty();
    }

    /**
     * Each reload supplier reads the disk entry stored under the same key, so it can only return a
     * bitmap that was written with writeDiskBitmap.
     */
    @Nullable
    private Bitmap reloadBitmap(@NonNull final String key) {
        return this.readDiskBitmap(key);
    }

    @Nullable
    private Bitmap reloadResized(@NonNull final String key) {
        return this.readDiskBitmap(key);
    }

    @Nullable
    private Bitmap reloadIcon(@NonNull final String key) {
        return this.readDiskBitmap(key);
    }

    @Nullable
    private Bitmap reloadComposite(@NonNull final String key) {
        return this.readDiskBitmap(key);
    }

    @NonNull
    final Pair<Bitmap, String> getBitmapOrDefault(@NonNull final String uid) {
        // Checks memory only, without the disk; on a miss the returned key is "default" instead of
        // the requested uid, so callers can tell a fallback apart.
        Bitmap b = null;
        LruCacheKey<Bitmap> k = keysByHash.get(uid);
        if (k != null) {
            b = lruBitmaps.get(k);
        }
        if (b != null) {
            return new Pair<>(b, uid);
        }
        return new Pair<>(MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap, "default");
    }

    private void openDiskCache() {
        synchronized (diskLock) {
            try {
                // One value per entry (index 0) and a 500,000,000-byte limit; DiskLruCache
                // discards existing entries when the app-version argument differs from the one the
                // cache was written with.
                diskCache = DiskLruCache.open(FileUtils.getCacheDirectory("bitmaps"), 547, 1, 500000000L);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A URL that matches the image endpoint gets size parameters added: a URL without '?' gains
     * "?height=64&width=32" for height 64 and width 32, and one that already has a query gains
     * "&height=64&width=32". The fitMode suffix depends on IndexUtils.toZeroBased(1). Other URLs
     * pass through unchanged.
     */
    final void fetchImage(@Nullable final String url, int width, int height, @NonNull final BitmapCacheCallback onComplete) {
        String imageUrl;

       if (url != null && MPConstants.IMAGE_ENDPOINT.matcher(url).matches()) {
           // Is an image API url.
           if (height < 0 || width < 0) {
               imageUrl = null;
           } else {
               final StringBuilder urlBuilder = new StringBuilder();
               if (url.indexOf('?') < 0) {
                   urlBuilder.append(url)
                           .append("?height=").append(height)
                           .append("&width=").append(width);
                   int fitMode = IndexUtils.toZeroBased(1);
                   if (fitMode == 0) {
                       urlBuilder.append("&fitMode=contain");
                   } else if (fitMode == 1) {
                       urlBuilder.append("&fitMode=cover");
                   }
                   imageUrl = urlBuilder.toString();
               } else if (url.indexOf('?') >= 0) {
                   urlBuilder.append(url)
                           .append("&height=").append(height)
                           .append("&width=").append(width);
                   int fitMode = IndexUtils.toZeroBased(1);
                   if (fitMode == 0) {
                       urlBuilder.append("&fitMode=contain");
                   } else if (fitMode == 1) {
                       urlBuilder.append("&fitMode=cover");
                   }
                   imageUrl = urlBuilder.toString();
               } else {
                   imageUrl = url;
               }
           }
       }
       else
           imageUrl = url;

        // The key is built from the caller's original URL, not the sized one, followed by width
        // then height; its String.hashCode in decimal is the key, so fetched images have a
        // different key format than the MD5 keys of rendered icons.
        String uid = url + width + height;
        String hashKey = Integer.toString(uid.hashCode());

        if (imageUrl == null) {
            onComplete.onComplete(null,
                    new MIError(MIErrorEnum.NETWORK_ERROR,
                            "Could not fetch image with url: " + url
                                    + ", and the given sizes: h:" + height + " w:" + width));
            return;
        }

        // Lets post the task to the executor pool
        // WARNING: We need an un-modified object reference to pass to the working task
        final String theImageUrl = imageUrl;
        final String theHashKey = hashKey;
            // A key already pending gets an immediate callback with the key and no error, even
            // though its bitmap may not exist yet. Keys are removed only when a fetch fails, so
            // after a successful fetch later requests also return at once.
            synchronized (pendingKeys) {
            if (pendingKeys.contains(theHashKey)) {
                onComplete.onComplete(theHashKey, null);
                return;
            }
            pendingKeys.add(theHashKey);
        }

            // The sized URL and key are captured in final locals, so the background task sees the
            // values computed above.
            BackgroundExecutor.execute(() -> renderScaledAsync(theImageUrl, width, height, theHashKey, onComplete));
    }

    @Nullable
    final MPIconSize getIconSize(@NonNull String bitmapHashKey) {

        // Entries exist only for images loaded through renderSizedIcon; every other key yields
        // null.
        if (iconSizes.containsKey(bitmapHashKey)) {
            return iconSizes.get(bitmapHashKey);
        }
        return null;
    }

    @WorkerThread
    private void cacheIcon(int drawableResource, int color, @Nullable BitmapCacheCallback onComplete) {
        // The key is the MD5 of the rendered pixels, so two requests that render identical pixels
        // share one entry. Nothing goes to disk; the supplier re-renders from the resource with
        // the same arguments.
        int sz = iconSize;
        Bitmap bmp = BitmapUtils.createBitmapFromResource(drawableResource,color,sz,sz,true,true);
        String key = computeHash(bmp);

        LruCacheKey<Bitmap> cacheKey =
                new LruCacheKey<>(key, () -> createIcon(drawableResource, color));

        if (isValidKey(key)) {
            keysByHash.put(key, cacheKey);
            lruBitmaps.put(cacheKey, bmp);
        }
        notifyCacheResult(key, bmp, onComplete);
    }

    @Nullable
    private Bitmap readDiskBitmap(@NonNull final String uid) {
        Bitmap b = null;

        // Returns null when the disk cache is not yet open, has no entry for the key, or throws an
        // I/O error, which is logged when it has a message.
        if (diskCache != null) {
            synchronized (diskLock) {
                try {
                    final DiskLruCache.Snapshot w = diskCache.get(uid);
                    if (w == null) {
                        return null;
                    }
                    // Stream index 0 matches the single value per entry given to
                    // DiskLruCache.open.
                    b = BitmapFactory.decodeStream(new BufferedInputStream(w.getInputStream(0), kilo * kilo));
                    w.close();
                } catch (IOException ex) {
                    String msg = ex.getMessage();
                    if (msg != null)
                        MPDebugLog.LogE("z0", msg);
                    return null;
                }
            }
        }
        return b;
    }

    /**
     * Works the same way as cacheIcon but for a Drawable, and the supplier re-renders from the
     * same drawable and color.
     */
    private void cacheDrawable(@NonNull Drawable drawable, int color, @Nullable BitmapCacheCallback onComplete) {
        int sz = iconSize;
        Bitmap bmp = BitmapUtils.drawableToBitmap(drawable, color, sz, sz, true);
        String key = computeHash(bmp);

        LruCacheKey<Bitmap> cacheKey =
                new LruCacheKey<>(key, () -> createDrawableBitmap(drawable, color));

        if (isValidKey(key)) {
            this.keysByHash.put(key, cacheKey);
            this.lruBitmaps.put(cacheKey, bmp);
        }
        notifyCacheResult(key, bmp, onComplete);
    }

    /**
     * Used as the supplier for URL-fetched entries, so rebuilding one of them repeats the blocking
     * network load.
     */
    private Bitmap loadBitmap(@NonNull String urlPath, int width, int height) {
        return MapIconLoader.this.fetchBitmapBlocking(urlPath, width, height);
    }

    @WorkerThread
    private void cacheSizedIcon(int drawableResource, int color, int width, int height, @Nullable BitmapCacheCallback onComplete) {

        // Renders at the caller's pixel size instead of iconSize; createSizedIcon repeats these
        // exact arguments so a re-render reproduces the same pixels and key.
        Bitmap bmp = BitmapUtils.createBitmapFromResource(drawableResource, color, width, height, true, false);
        String key = computeHash(bmp);
        LruCacheKey<Bitmap> cacheKey =
                new LruCacheKey<>(key, () -> createSizedIcon(drawableResource, color, width, height));
        if (isValidKey(key)) {
            keysByHash.put(key, cacheKey);
            lruBitmaps.put(cacheKey, bmp);
        }
        notifyCacheResult(key, bmp, onComplete);
    }

    private void cacheSizedDrawable(@NonNull final Drawable d, int color, int width, int height, @Nullable BitmapCacheCallback onComplete) {
        // mutate() stops the color change from affecting other drawables that share the same
        // constant state; the mutated instance is also what the supplier captures.
        Drawable drawable = d.mutate();
        Bitmap bmp = BitmapUtils.drawableToBitmap(drawable, color, width, height, false);
        String key = computeHash(bmp);
        LruCacheKey<Bitmap> cacheKey =
                new LruCacheKey<>(key, () -> createSizedDrawable(drawable, color, width, height));
        if (isValidKey(key)) {
            keysByHash.put(key, cacheKey);
            lruBitmaps.put(cacheKey, bmp);
        }
        notifyCacheResult(key, bmp, onComplete);
    }

    /**
     * Writes only when no entry exists yet, so the first bitmap stored under a key wins and later
     * writes for it do nothing.
     */
    private void writeDiskBitmap(@NonNull String uid, @NonNull Bitmap bmp) {
        if (diskCache != null) {
            synchronized (diskLock) {
                try {
                    // diskCache is checked again inside the lock because the check above ran
                    // before the lock was taken.
                    if (diskCache != null && diskCache.get(uid) == null) {
                        final DiskLruCache.Editor editor = diskCache.edit(uid);
                        try (final OutputStream os = new BufferedOutputStream(editor.newOutputStream(0), kilo * kilo)) {
                            // Stored losslessly as PNG; the quality argument has no effect on that
                            // format.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                            // Committed only after a successful flush; any I/O error inside the
                            // block aborts the edit, so no partial entry becomes readable.
                            editor.commit();
                        } catch (final IOException e) {
                            // discard the partially written entry
                            editor.abort();
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void cacheBitmap(@NonNull Bitmap bmp, @Nullable BitmapCacheCallback onComplete) {

        // Written to disk before being put in memory, because the supplier rebuilds the entry only
        // from disk.
        final String key = computeHash(bmp);

        final LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(key, () -> reloadBitmap(key));

        if (isValidKey(key)) {
            keysByHash.put(key, cacheKey);
            writeDiskBitmap(cacheKey.getKey(), bmp);
            lruBitmaps.put(cacheKey, bmp);
        }

        notifyCacheResult(key, bmp, onComplete);
    }

    private void cacheScaledBitmap(@NonNull Bitmap bmp, int width, int height, @Nullable BitmapCacheCallback onComplete) {

        // The key hashes the scaled pixels, so the same source at different sizes yields separate
        // entries.
        final Bitmap b = BitmapUtils.scaleBitmap(bmp, bmp.getWidth(), bmp.getHeight(), width, height);

        final String key = computeHash(b);

        final LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(key, () -> reloadResized(key));

        if (isValidKey(key)) {
            keysByHash.put(key, cacheKey);
            writeDiskBitmap(cacheKey.getKey(), b);
            lruBitmaps.put(cacheKey, b);
        }

        notifyCacheResult(key, b, onComplete);
    }

    /**
     * Checks only the key map, not whether the memory cache still holds the bitmap; a composite
     * key counts as present as soon as it is registered.
     */
    public final boolean hasCachedBitmap(@NonNull final String uid) {
        return keysByHash.containsKey(uid);
    }

    /**
     * Retrieve the Bitmap represented by [bitmapHashKey], downscaled to a quarter of its size when it is large
     * and the map is not zoomed in closely.
     *
     * @param bitmapHashKey       the hashed image key
     * @param zoomLevel           the current map zoom level
     * @param maxTextureDimension the maximum texture dimension; 0 disables the downscaling
     * @return the Bitmap, or the default bitmap if the image could not be found
     */
    @Nullable
    final Bitmap getScaledBitmap(@NonNull String bitmapHashKey, double zoomLevel, int maxTextureDimension) {
        // Reads the disk, not memory, so entries that were kept only in memory (rendered icons,
        // drawables, URL fetches) fall back to the default bitmap here.
        Bitmap bitmap = null;
        LruCacheKey<Bitmap> key = keysByHash.get(bitmapHashKey);
        if (key != null) {
            bitmap = readDiskBitmap(key.getKey());
        }
        if (bitmap != null) {
            if (shouldDownscale((float) zoomLevel, maxTextureDimension, bitmap.getHeight(), bitmap.getWidth())) {
                // A quarter on each side: a 1200×800 image at zoom 18 with a non-zero texture
                // limit becomes 300×200.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true);
            }
        } else {
            bitmap = MPDebugLog.isDeveloperMode() ? this.errorBitmap : this.defaultBitmap;
        }

        return bitmap;
    }

    /**
     * Create a composite displayable bitmap from a stack of compatible layers. One caller at a
     * time: the key is registered before the bitmap is drawn, and the render and live data
     * threads ask for the same composites.
     */
    @Nullable
    public final synchronized Pair<Bitmap, String> getCompositeBitmap(@NonNull Deque<AlignedLayer> layerStack) { // Stores the rendered bitmaps ("icon layers")

        // Each layer's pixel hash is sorted before combining, so the same layers in any order give
        // the same MD5 key; an empty stack uses the key "" and is still registered below.
        String key = "";
        if (layerStack.isEmpty()) {
            key = "";
        } else {
            ArrayList<String> hashes = new ArrayList<>(layerStack.size());
            for (AlignedLayer l : layerStack) {
                String lHash = computeHash(l.getBitmap());
                hashes.add(lHash);
            }
            Collections.sort(hashes);
            final StringBuilder sb = new StringBuilder();
            for (String h : hashes) {
                sb.append(h);
            }
            byte[] hashInput = sb.toString().getBytes(StandardCharsets.UTF_8);
            key = md5Hex(hashInput);
        }
        final String compositeKey = key;
        LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(key, () -> reloadComposite(compositeKey));
        // The hit path builds a fresh LruCacheKey carrying the same key string to look up the
        // stored bitmap.
        if (this.keysByHash.containsKey(key)) {
            Bitmap cached = this.lruBitmaps.get(cacheKey);
            return new Pair<>(cached, key);
        }
        // The key is registered before any drawing; because the method is synchronized, a second
        // caller for the same layers waits and then takes the hit path above.
        this.keysByHash.put(key, cacheKey); // stubbing in value
        Bitmap compositeBitmap;
        if (layerStack.isEmpty()) {
            // use placeholder
            compositeBitmap = this.defaultBitmap;
        } else {
            // calculate dimensions of canvas
            // start from min:
            int height = 1;
            int width = 1;
            for (AlignedLayer l : layerStack) {
                int lWidth = l.getBitmap().getWidth();
                int lHeight = l.getBitmap().getHeight();
                if (lWidth > width) {
                    width = lWidth;
                }
                if (lHeight > height) {
                    height = lHeight;
                }
            }
            Pair<Integer, Integer> minSize = new Pair<>(width, height);
            Integer maxW = getMaxWidth(layerStack);
            Integer maxH = 0;
            for (AlignedLayer l : layerStack) {
                if (l.getAlign() != null) {
                    maxH = Math.max(l.getBitmap().getWidth(), maxH);
                }
            }
            compositeBitmap = Bitmap.createBitmap((int) (maxW * 0.7 + minSize.first), (int) (maxH * 0.7 + minSize.second), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(compositeBitmap);
            Paint headDrawer = new Paint();
            // The first layer popped is centered through its anchor, e.g. (128−100)>>1 = 14 on
            // both axes in the example above; if it also has an alignment, drawLayer uses the
            // alignment instead.
            AlignedLayer l = layerStack.pop();
            l.setAnchor(new PointF((canvas.getWidth() - l.getBitmap().getWidth()) >> 1,
                    (canvas.getHeight() - l.getBitmap().getHeight()) >> 1));
            drawLayer(l, canvas, headDrawer); // head first
            // Popping empties the caller's deque; later layers are drawn over earlier ones.
            while (!layerStack.isEmpty()) {
                l = layerStack.pop();
                drawLayer(l, canvas, headDrawer);
            }
        }
        writeDiskBitmap(cacheKey.getKey(), compositeBitmap);
        lruBitmaps.put(cacheKey, compositeBitmap);
        return new Pair<>(compositeBitmap, key);

    }

    /**
     * Asynchronously retrieves the image, and delivers the result as a Bitmap via the 'onResult' callback.
     *
     * @param hashKey  the hash key of the bitmap
     * @param onResult receives the bitmap and its key, or the default bitmap if none is cached
     */
    final void getBitmapAsync(@NonNull String hashKey, @NonNull final OnResultAndDataReadyListener<Pair<Bitmap, String>> onResult) {
        // Captured before the hop, because inside the worker this check would always be false.
        final boolean isMainThread = BackgroundExecutor.isMainThread();
        BackgroundExecutor.execute(() -> deliverBitmap(hashKey, isMainThread, onResult));    // start execution
    }

    private void deliverBitmap(
            @NonNull final String uId,
            final boolean isMainThread,
            @NonNull final OnResultAndDataReadyListener<Pair<Bitmap, String>> onResult){
        Bitmap bmp = null;
        // Memory-only lookup, like getBitmapOrDefault; the disk is not consulted.
        LruCacheKey<Bitmap> k = keysByHash.get(uId);
        if (k != null) {
            bmp = lruBitmaps.get(k);
        }
        // Callers that started on the main thread get the callback posted back to the main looper;
        // others receive it on the worker thread.
        if (isMainThread) {
            final Bitmap cached = bmp;
            // deliver the callback on the main thread
            BackgroundExecutor.postMainLooper(() -> MapIconLoader.this.notifyResult(cached, onResult, uId));
        } else {
            if (bmp != null) {
                onResult.onResult(new Pair<>(bmp, uId), null);
            } else {
                bmp = MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap;
                onResult.onResult(new Pair<>(bmp, "default"), null);
            }
        }
    }

    @MainThread
    private void notifyResult(
            @Nullable final Bitmap bitmap,
            @NonNull final OnResultAndDataReadyListener<Pair<Bitmap, String>> onResult,
            @NonNull final String uId) {
        // Gives the same fallback as the worker-thread branch of deliverBitmap.
        if (bitmap != null) {
            onResult.onResult(new Pair<>(bitmap, uId), null);
        } else {
            onResult.onResult(new Pair<>(MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap, "default"), null);
        }
    }

    /**
     * Asynchronously retrieves the drawable, and delivers the result as a String (hash key) via the completion callback.
     *
     * @param drawableResource the drawable resource to draw
     * @param color            the desired color of the resulting bitmap
     */
    final void getIconAsync(int drawableResource, int color, @Nullable BitmapCacheCallback onComplete) {
        // The key arrives through onComplete once cacheIcon has rendered and stored the bitmap.
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheIcon(drawableResource, color, onComplete));    // start execution
    }

    /**
     * Uses the same arguments as cacheIcon, so re-rendering reproduces the same pixels, and
     * therefore the same key.
     */
    private Bitmap createIcon(int drawableResource, int color) {
        int sz = iconSize;
        return BitmapUtils.createBitmapFromResource(drawableResource, color, sz, sz, true, true);
    }

    final void getDrawableAsync(@NonNull Drawable d, int color, @Nullable BitmapCacheCallback onComplete) {
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheDrawable(d, color, onComplete));    // start execution
    }

    private Bitmap createDrawableBitmap(Drawable drawable, int color) {
        int sz = iconSize;
        return BitmapUtils.drawableToBitmap(drawable, color, sz, sz, true);
    }

    final void fetchSizedIconAsync(@NonNull final String imageUrl,
                                   final double mapScale,
                                   @NonNull final BitmapCacheCallback onComplete,
                                   double heightMeters, double widthMeters) {
        // The doubles are appended as their Double.toString text, e.g. scale 1.0 adds "1.0"; its
        // hashCode becomes the key, and it is deduplicated through pendingKeys as in fetchImage.
        String uid = imageUrl + mapScale + heightMeters + widthMeters;
        final String hashKey = Integer.toString(uid.hashCode());

        synchronized (pendingKeys) {
            if (pendingKeys.contains(hashKey)) {
                onComplete.onComplete(hashKey, null);
                return;
            }
            pendingKeys.add(hashKey);
        }

        BackgroundExecutor.execute(() -> renderSizedIcon(imageUrl, mapScale, heightMeters, widthMeters, hashKey, onComplete));
    }

    @WorkerThread
    private void renderSizedIcon(@NonNull final String imageUrl,
                                 final double mapScale,
                                 double heightMeters,
                                 double widthMeters,
                                 @NonNull final String hashKey,
                                 @NonNull final BitmapCacheCallback onCompleteCallback) {
        // This runs on a worker thread and blocks it until the image loader answers.
        Bitmap freshBitmap = fetchSizedBitmapBlocking(imageUrl, mapScale, heightMeters, widthMeters);
        // On a failed load no callback is invoked; the key is no longer pending, so a later
        // request loads it again.
        if (freshBitmap == null) {
            synchronized (pendingKeys) {
                pendingKeys.remove(hashKey);
            }
            return;
        }

        // Recorded before caching, so getIconSize reports the scaled dimensions for this key.
        iconSizes.put(hashKey, new MPIconSize(freshBitmap.getWidth(), freshBitmap.getHeight()));

        // The bitmap goes to disk only, not into memory, and only the first load of a key
        // registers it; getScaledBitmap later reads it back from disk.
        if (!keysByHash.containsKey(hashKey)) {
            LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> reloadIcon(hashKey));
            if (!hashKey.isEmpty()) {
                keysByHash.put(hashKey, cacheKey);
                writeDiskBitmap(cacheKey.getKey(), freshBitmap);
            }
        }

        notifyCacheResult(hashKey, freshBitmap, onCompleteCallback);
    }

    /**
     * Invoked on bitmap loading completion
     * Caches the Bitmap and invokes the user-callback on success/failure
     */
    @WorkerThread
    private void renderScaledAsync(@NonNull final String imageUrl,
                                   int width, int height,
                                   @NonNull final String hashKey,
                                   @NonNull final BitmapCacheCallback onCompleteCallback) {

        // Also blocks the worker thread; a null result still reaches notifyCacheResult below,
        // which then reports "Bitmap was null".
        Bitmap freshBitmap = fetchBitmapBlocking(imageUrl, width, height);
        // A failed fetch is no longer pending, so a later request for the image fetches it again.
        if (freshBitmap == null) {
            synchronized (pendingKeys) {
                pendingKeys.remove(hashKey);
            }
        }
        if (this.keysByHash.containsKey(hashKey)) {
            notifyCacheResult(hashKey, freshBitmap, onCompleteCallback);
        }

        // Kept in memory only, without a disk copy; if it is evicted, the supplier fetches it
        // again over the network.
        LruCacheKey<Bitmap> cacheKey = new LruCacheKey<>(hashKey, () -> loadBitmap(imageUrl, width, height));
        if (!hashKey.isEmpty() && freshBitmap != null) {
            keysByHash.put(hashKey, cacheKey);
            lruBitmaps.put(cacheKey, freshBitmap);
        }

        notifyCacheResult(hashKey, freshBitmap, onCompleteCallback);
    }

    /**
     * The image provider must call back exactly once, from another thread or before await is
     * reached, or this thread never wakes; an interrupt gives null.
     */
    private Bitmap fetchBitmapBlocking(String imageUrl, int width, int height) {
        CountDownLatch latch = new CountDownLatch(1);
        Bitmap[] holder = new Bitmap[1];
        QuadaRix.getImageProvider().loadImageAsync(imageUrl, (bitmap, error) ->
                onImageScaled(width, height, holder, latch, bitmap, error));
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return holder[0];
    }

    /**
     * A null bitmap leaves the holder empty, so the caller gets null. A side given as 0 keeps the
     * image's own size: a 400×300 image requested at width 200 and height 0 becomes 200×300.
     */
    private static void onImageScaled(int width, int height, Bitmap[] freshBitmapHolder, CountDownLatch latch, Bitmap bitmap, MIError error) {
        if (bitmap == null) {
            latch.countDown();
            return;
        }

        Bitmap freshBitmap = bitmap;
        // resize to the requested dimensions; a side given as 0 keeps the image's own
        if ((bitmap.getWidth() != width && width != 0) || (bitmap.getHeight() != height) && height != 0) {
            freshBitmap = Bitmap.createScaledBitmap(bitmap, width != 0 ? width : bitmap.getWidth(), height != 0 ? height : bitmap.getHeight(), true);
        }
        freshBitmapHolder[0] = freshBitmap;

        latch.countDown();
    }

    /**
     * The task holds the context only through a WeakReference; the blocking rules match those of
     * fetchBitmapBlocking.
     */
    private Bitmap fetchSizedBitmapBlocking(String imageUrl, double mapScale, double heightMeters, double widthMeters) {
        CountDownLatch latch = new CountDownLatch(1);
        Bitmap[] holder = new Bitmap[1];
        ResultCallback<Bitmap> onResultListener = (bitmap, error) ->
                onSizedImageLoaded(mapScale, widthMeters, heightMeters, holder, latch, bitmap, error);
        CachedImageTask task = new CachedImageTask(new WeakReference<>(QuadaRix.getContext()), imageUrl, QuadaRix.getAPIKey());
        task.load(task.url, onResultListener);
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return holder[0];
    }

    /**
     * Sizes in meters are turned into pixels by dividing by 0.014. With 7 m height and 14 m width
     * the target is 500×1000 px; a 2000×1000 image has both ratios at 2, so it shrinks to
     * 1000×500.
     */
    private static void onSizedImageLoaded(double mapScale, double heightMeters, double widthMeters, Bitmap[] freshBitmapHolder, CountDownLatch latch, Bitmap bitmap, MIError error) {
        if (bitmap == null) {
            latch.countDown();
            return;
        }
        int targetWidth = bitmap.getWidth();
        int targetHeight = bitmap.getHeight();

        // the map scale relative to the image aspect ratio (width / height)
        double scaleRatio = mapScale / ((double) bitmap.getWidth() / bitmap.getHeight());

        // convert the target size from meters to pixels
        double heightPixels = heightMeters / 0.014;
        double widthPixels = widthMeters / 0.014;

        double imageToCameraRatio = (double) bitmap.getHeight() / heightPixels;
        double imageToCameraWRatio = (double) bitmap.getWidth() / widthPixels;

        // shrink to fit the target size, preferring the height dimension
        if (imageToCameraRatio >= imageToCameraWRatio && imageToCameraRatio > 1) {
            targetHeight = (int) heightPixels;
            targetWidth = (int) (bitmap.getWidth() / imageToCameraRatio);
        } else if (imageToCameraWRatio > 1) {
            targetHeight = (int) (bitmap.getHeight() / imageToCameraWRatio);
            targetWidth = (int) widthPixels;
        }

        Bitmap freshBitmap;
        // The scale ratio is mapScale divided by the image aspect ratio. Above 1 it widens the
        // image: with mapScale 4 and aspect 2 the ratio is 2, giving 2000×500. Below 1 it
        // lengthens the height by 1/ratio, so 0.5 doubles it.
        if (scaleRatio > 1) {
            freshBitmap = Bitmap.createScaledBitmap(bitmap, (int) (targetWidth * scaleRatio), targetHeight, true);
        } else if (scaleRatio < 1) {
            freshBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, (int) (targetHeight / scaleRatio), true);
        } else {
            freshBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        freshBitmapHolder[0] = freshBitmap;
        latch.countDown();
    }

    /**
     * Runs cacheSizedIcon on the executor; the pixel sizes are used as given and are not scaled by
     * density.
     */
    final void getSizedIconAsync(int drawableResource, int color, int widthPx, int heightPx, @Nullable BitmapCacheCallback onComplete) {
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheSizedIcon(drawableResource, color, widthPx, heightPx, onComplete));    // start execution
    }

    /**
     * Matches the rendering arguments of cacheSizedIcon, so a rebuilt entry has the same pixels as
     * the original.
     */
    private static Bitmap createSizedIcon(int drawableResource, int color, int widthPx, int heightPx) {
        return BitmapUtils.createBitmapFromResource(drawableResource, color, widthPx, heightPx, true, false);
    }

    /**
     * Same pattern for a Drawable, which cacheSizedDrawable mutates before drawing.
     */
    final void getSizedDrawableAsync(@NonNull final Drawable d, int color, int widthPx, int heightPx, @Nullable BitmapCacheCallback onComplete) {
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheSizedDrawable(d, color, widthPx, heightPx, onComplete));    // start execution
    }

    /**
     * Rebuilds from the drawable captured by the supplier, which is the mutated one.
     */
    private static Bitmap createSizedDrawable(Drawable drawable, int color, int widthPx, int heightPx) {
        return BitmapUtils.drawableToBitmap(drawable, color, widthPx, heightPx, false);
    }

    /**
     * Asynchronously caches the provided Bitmap.
     *
     * @param bmp        the Bitmap to be cached on disk and in the LRU-cache
     * @param onComplete a callback for when the operation is complete (this is called on a secondary thread)
     */
    final void putBitmapAsync(@NonNull Bitmap bmp, @Nullable BitmapCacheCallback onComplete) {
        // The bitmap is stored both on disk and in memory under the MD5 of its pixels.
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheBitmap(bmp, onComplete));    // start execution
    }

    /**
     * Only the scaled copy is stored; the original bitmap is not cached.
     */
    final void putScaledBitmapAsync(@NonNull Bitmap bmp, int width, int height, @Nullable BitmapCacheCallback onComplete) {
        BackgroundExecutor.execute(() -> MapIconLoader.this.cacheScaledBitmap(bmp, width, height, onComplete));    // start execution
    }

    @WorkerThread
    private void notifyCacheResult(@NonNull final String uid, @Nullable Bitmap bmp, @Nullable final BitmapCacheCallback onComplete) {
        // There are three outcomes: a key with no error, an error for an empty hash, or an error
        // for a null bitmap; a null callback makes each a no-op.
        if (bmp != null) {
            if (!uid.isEmpty()) {
                if (onComplete != null) {
                    onComplete.onComplete(uid, null);
                }
            } else {
                if (onComplete != null) {
                    onComplete.onComplete(null, new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error computing MD5 hash for bitmap!"));
                }
            }
        } else {
            if (onComplete != null) {
                onComplete.onComplete(null, new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error! Bitmap was null!"));
            }
        }
    }

    /**
     * Returns an MD5 hash of the provided Bitmap.
     *
     * @param bmp the Bitmap for which a hash value is required.
     * @return the Bitmap's hash value, or the empty string if the Bitmap is null
     */
    @NonNull
    final String computeHash(Bitmap bmp) {
        // The key depends only on the pixel bytes, so identical pixels coming from different
        // sources share one entry.
        if (bmp == null) {
            return "";
        }
        ByteBuffer pixels = ByteBuffer.allocate(bmp.getAllocationByteCount());
        bmp.copyPixelsToBuffer(pixels);
        byte[] hash = pixels.array();
        return md5Hex(hash);
    }

    /**
     * Each digest byte becomes two hex digits, negative bytes included, giving 32 lowercase
     * characters; if MD5 is missing the digest is empty and the result is "", which isValidKey
     * rejects.
     */
    private String md5Hex(final @NonNull byte[] hash) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(hash);
            digest = md.digest();
        } catch (NoSuchAlgorithmException nsae) {
            // should never happen
            digest = new byte[]{};
        }
        final StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The size of a bitmap in kilobytes, used to weigh the entries of the memory cache.
     */
    private static int sizeOf(@NonNull Bitmap bmp) {
        // A 96×96 ARGB_8888 bitmap occupies 36,864 bytes and weighs 36; bitmaps under 1000 bytes
        // weigh 0.
        return bmp.getAllocationByteCount() / kilo;
    }

    /**
     * Only aligned layers count; the result is 0 when no layer has an alignment, so the composite
     * then gets no extra margin.
     */
    final Integer getMaxWidth(Deque<AlignedLayer> layerStack) {
        int maxW = 0;
        for (AlignedLayer l : layerStack) {
            if (l.getAlign() != null) {
                maxW = Math.max(l.getBitmap().getWidth(), maxW);
            }
        }
        return maxW;
    }

    private void drawLayer(AlignedLayer l, final Canvas canvas, final Paint headDrawer) {
        // Draws from a copy of the layer's bitmap rather than the layer's own bitmap.
        Bitmap b = Bitmap.createBitmap(l.getBitmap());
        float x = 0, y = 0;
        float cW = canvas.getWidth();
        float cH = canvas.getHeight();
        float bW = b.getWidth();
        float bH = b.getHeight();
        // Alignment takes priority over the anchor; a layer with neither is drawn at 0,0.
        if (l.hasAlign()) {
            MPAlign align = l.getAlign();

            // The cases fall through on purpose: the CENTER variants halve the sizes, then reuse
            // the edge formula. On a 128×148 canvas a 40×40 layer lands at 44,54 for CENTER, 88,54
            // for CENTER_RIGHT and 44,0 for CENTER_TOP.
            switch (align) {
                case CENTER:
                    cW /= 2;
                    bW /= 2;
                case CENTER_RIGHT:
                    x = cW - bW;
                    cH /= 2;
                    bH /= 2;
                    y = cH - bH;
                    break;

                case CENTER_TOP:
                    cW /= 2;
                    bW /= 2;
                case RIGHT_TOP:
                    x = cW - bW;
                    y = 0;
                    break;

                case CENTER_BOTTOM:
                    cW /= 2;
                    bW /= 2;
                case RIGHT_BOTTOM:
                    x = cW - bW;
                    y = cH - bH;
                    break;

                // Halving the heights before falling into LEFT_BOTTOM centers the layer vertically
                // at the left edge, e.g. y = 74−20 = 54 in the example above.
                case CENTER_LEFT:
                    cH /= 2;
                    bH /= 2;
                case LEFT_BOTTOM:
                    x = 0;
                    y = cH - bH;
                    break;

                case LEFT_TOP:
                    x = 0;
                    y = 0;
            }
        } else if (l.hasAnchor()) {
            x = l.getAnchor().x;
            y = l.getAnchor().y;
        }
        canvas.drawBitmap(b, x, y, headDrawer);
    }

    static boolean shouldDownscale(float zoomLevel, int maxTextureDimension, int bitmapHeight, int bitmapWidth) {
        // All three conditions must hold: zoom below 20, a non-zero texture limit, and a side
        // strictly over 1000 px; a side of exactly 1000 is not downscaled.
        return zoomLevel < 20 && maxTextureDimension != 0 && (bitmapHeight > 1000 || bitmapWidth > 1000);
    }

}
