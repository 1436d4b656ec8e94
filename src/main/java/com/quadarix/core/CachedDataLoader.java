/*
 * Loads a dataset of type T, serving it from an in-memory map, from a file under baseDir or from
 * the network. load stores the callback and chooses a path: online goes to fetchFromNetwork,
 * offline with a readable file goes to loadFallback, and otherwise an errorCode error is
 * delivered. The network callback sorts the response by status class. A 200 body is parsed with
 * the subclass's parseString and kept in memory; a 304 and some errors fall back to memory or
 * disk. A 5xx or a parse failure is requested again, counted by the shared retryCount. Results
 * reach the caller through deliverResult, and the methods lock on the loader instance.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Subclasses supply parseStream for disk files and parseString for network bodies. this.url, not
 * the url argument of load, names the cache file, and loadFallback compares against it.
 */
abstract class CachedDataLoader<T> {

    protected ResultCallback<T> callback;
    /**
     * Keyed by getCacheKey() when useCompositeKey is true, otherwise by baseDir alone, so each
     * loader holds one value per key: baseDir "data" with variant "en" gives the key "data_en".
     */
    protected HashMap<String, T> memoryCache = new HashMap<>(1);

    protected String url;
    protected String baseDir;
    protected String variant;

    protected boolean useCompositeKey = true;
    /**
     * Wrapped in an MIError whenever neither the network nor memory or disk yields data, in load
     * and in loadFallback.
     */
    protected int errorCode = MIError.DATALOADER_OFFLINE_DATA_NOT_FOUND;

    /**
     * File length taken before the 10 ms wait in loadFromDisk; a larger length afterwards means
     * the file is still being written.
     */
    protected long cachedSize;
    /**
     * Shared by the 5xx retries and the parse-failure retries, and allows up to five re-requests.
     * It is set back to 0 only when a result is delivered.
     */
    protected int retryCount = 0;

    protected WeakReference<Context> contextRef;

    protected abstract void setListener(ResultCallback<T> listener);

    protected abstract T parseStream(final InputStream stream);

    protected abstract T parseString(final String jsonStr) throws IOException;

    /**
     * Returning null for a missing file lets loadFromDisk report "no data" without an exception.
     */
    protected final InputStream openFile(final String url) {
        return (FileUtils.fileExists(url, null)) ? FileUtils.openInputStream(url, null) : null;
    }

    /**
     * inMemory and hasCachedData are the caller's earlier findings, passed through to decide
     * whether an error may fall back to stored data.
     */
    protected void fetchFromNetwork(final String url, final boolean inMemory, final boolean hasCachedData) {
        synchronized (this) {
            final HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(url);
            // Last-Modified is sent only when the stored file also parses to a non-null value, so
            // an unreadable file forces a full download.
            if (loadFromDisk() != null && readLastModified() != null) {
                builder.setLastModified(readLastModified());
            }
            // The response file is named from this.url under baseDir, the same name that
            // getFilePath derives.
            builder.setCacheFile(DataSetFileCache.getFileName(this.url), baseDir);
            UrlClient.fetchIfValid(builder.build(), (HttpResponseCallback) (request, response, responseCode, exceptionMessage) -> {
                // The callback runs after fetchFromNetwork has returned and locks the loader
                // again, because it reads and writes memoryCache, retryCount and callback.
                synchronized (CachedDataLoader.this) {
                    try {
                        // 1 informational, 2 successful, 3 redirection, 4 client error, 5 server error, 6 unknown
                        final int statusClass = StatusCodeClassifier.getStatusClass(responseCode);
                        T data = null;
                        MIError err = null;
                        boolean deliver = true;
                        switch (statusClass) {
                            case 2: // successful
                                // Only 200 counts as data. Another 2xx, such as 204, is reported
                                // as HTTP_UNHANDLED_CODE.
                                if (responseCode == 200) {
                                    T parsedData = null;
                                    // Bodies shorter than two characters are not parsed. A 200
                                    // with an empty body still delivers any value already in
                                    // memory and fails with UNKNOWN_ERROR only if memory is empty
                                    // too.
                                    if (response != null && response.length() >= 2) {
                                        parsedData = parseString(response);
                                    }

                                    // Cache it in the memory cache
                                    if (parsedData != null) {
                                        putInMemory(parsedData);
                                    }

                                    data = getFromMemory();
                                    if (data == null) {
                                        err = new MIError(MIError.UNKNOWN_ERROR, "w successfully loaded and parsed request, but no data is available");
                                    }
                                } else {
                                    err = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                                }
                                break;
                            case 3: // redirection
                                // On 304 the stored copy is still current, so loadFallback serves
                                // it. The return skips deliverResult because loadFallback delivers
                                // or refetches by itself.
                                if (responseCode == 304) {
                                    loadFallback(CachedDataLoader.this.url, inMemory, hasCachedData);
                                    return;
                                } else {
                                    err = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                                    break;
                                }
                            case 4: // client error
                                // 403 becomes INVALID_API_KEY even when stored data exists. Other
                                // 4xx codes fall back when data is in memory or on disk, and are
                                // an error only when neither is.
                                if (responseCode == 403 /*Forbidden*/) {
                                    err = new MIError(MIError.INVALID_API_KEY, responseCode);
                                } else if (inMemory || hasCachedData) {
                                    loadFallback(CachedDataLoader.this.url, inMemory, hasCachedData);
                                    return;
                                } else {
                                    err = new MIError(MIError.HTTP_CLIENT_ERROR_CODE, responseCode);
                                }
                                break;
                            case 5: // server error
                                // A 5xx is re-requested after a 500 ms pause, up to five times.
                                // deliver is cleared so this response reports nothing and the
                                // re-request's own callback delivers.
                                if (retryCount < 5) {
                                    MPDebugLog.LogE("w", "Received error: " + responseCode + "\t\t retrying...");
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    fetchFromNetwork(url, inMemory, hasCachedData);
                                    retryCount++;
                                    deliver = false;
                                } else {
                                    // Once the retries are spent, only data on disk allows a
                                    // fallback. Unlike the 4xx case, data only in memory is not
                                    // enough.
                                    if (hasCachedData) {
                                        MPDebugLog.LogE("w", "Received error: " + responseCode + "\t\t fallback to cached data.");
                                        loadFallback(CachedDataLoader.this.url, inMemory, hasCachedData);
                                        return;
                                    } else {
                                        MPDebugLog.LogE("w", "Received error: " + responseCode + "\t\t And no cached data found!");
                                        err = new MIError(MIError.HTTP_SERVER_ERROR_CODE, responseCode);
                                    }
                                }
                                break;
                            default:
                                err = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                                break;
                        }
                        // Resetting after delivery gives the next load a full five retries.
                        if (deliver) {
                            deliverResult(data, err);
                            retryCount = 0;
                        }
                    } catch (com.google.gson.JsonIOException e) {
                        e.printStackTrace();
                        refetchUnparsed(url);
                    } catch (com.google.gson.JsonSyntaxException e) {
                        e.printStackTrace();
                        refetchUnparsed(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                        refetchUnparsed(url);
                    }
                }
            });
        }
    }

    /**
     * A body that failed to parse is fetched again, counted by retryCount as the 5xx retries are;
     * once they run out, the failure is delivered.
     */
    private void refetchUnparsed(final String url) {
        // The retry passes false for both flags, so if that retry then gets a 4xx it reports
        // HTTP_CLIENT_ERROR_CODE instead of falling back.
        if (retryCount < 5) {
            fetchFromNetwork(url, false, false);
            retryCount++;
        } else {
            deliverResult(null, new MIError(MIError.UNKNOWN_ERROR, "w response could not be parsed"));
            retryCount = 0;
        }
    }

    protected final void deliverResult(T data, MIError error) {
        synchronized (this) {
            // With no callback, for example after reset(), the result is dropped.
            if (callback != null) {
                callback.onComplete(data, error);
            }
        }
    }

    protected T getFromMemory() {
        // Must use the same key rule as putInMemory, or stored values would not be found.
        String cacheKey = useCompositeKey ? getCacheKey() : baseDir;
        return memoryCache.get(cacheKey);
    }

    protected void clearMemory() {
        if (memoryCache != null) {
            memoryCache.clear();
        }
    }

    protected void putInMemory(T obj) {
        String cacheKey = useCompositeKey ? getCacheKey() : baseDir;
        memoryCache.put(cacheKey, obj);
    }

    protected final T readStream(final InputStream stream) throws IOException {
        // close is reached only when parseStream returns; exceptions propagate to loadFromDisk,
        // which handles them.
        final T data = parseStream(stream);
        stream.close();
        return data;
    }

    protected void load(final String url, final ResultCallback<T> listener) {
        synchronized (this) {
            // Set first so that every branch below, including the asynchronous network result,
            // reports to this listener.
            callback = listener;
            // Reading the disk here may delete a file that parses to null, so hasCachedData
            // reflects only usable data.
            final T dataObject = loadFromDisk();
            final Boolean hasCachedData = (dataObject != null);
            final Boolean inMemory = (getFromMemory() != null);
            // A missing context reference counts as offline.
            final boolean connected = (contextRef != null && NetworkUtils.isOnline(contextRef.get()));
            if (connected) {
                fetchFromNetwork(url, inMemory, hasCachedData);
            } else if (hasCachedData) {
                loadFallback(url, inMemory, true);
            } else {
                T data = null;
                MPDebugLog.LogE("w", "No offline data available and no connection");
                deliverResult(data, new MIError(errorCode));
            }
        }
    }

    /**
     * Network callers pass this.url as newUrl, so the equality test holds and they always deliver.
     * load passes its own url argument.
     */
    protected void loadFallback(final String newUrl, final boolean inMemory, final boolean hasCachedData) {
        synchronized (this) {
            T data = getFromMemory();
            // A LocationCollection is always reread from disk, even when one is already in memory.
            if (data == null || data instanceof LocationCollection) {
                data = loadFromDisk();
                if (data != null) {
                    putInMemory(data);
                }
            }

            // Re-fetch when the URL differs from the stored one and carries appUserRoleIds
            if (newUrl.equals(url) || !url.contains("appUserRoleIds")) {
                MIError error = null;
                if (data == null) {
                    // With no data in memory or on disk, the caller gets errorCode.
                    error = new MIError(errorCode);
                }
                deliverResult(data, error);
            } else {
                fetchFromNetwork(url, inMemory, hasCachedData);
            }
        }
    }

    /**
     * Baseline "data" with variant "en" gives "data_en". A null variant gives "data_null".
     */
    final String getCacheKey() {
        return baseDir + "_" + variant;
    }

    protected String getFilePath() {
        final String filename = DataSetFileCache.getFileName(this.url);
        // The last "_"-separated part decides the folder. "map_JPG" ends in "jpg" and goes to
        // baseDir/images/map_JPG, while "map.jpg" has no "_" and stays in baseDir.
        final String[] split = filename.split("_");
        final String localPath;
        boolean isImage = false;
        // split drops trailing empty strings, so a name made only of underscores, such as "__",
        // yields an empty array; this check keeps split[split.length - 1] in range.
        if ((split.length > 0)) {
            String s = split[split.length - 1];
            switch (s.toLowerCase(Locale.ROOT)) {
                case "png":
                case "gif":
                case "jpg":
                case "jpeg":
                case "tif":
                case "tiff":
                case "bmp":
                    isImage = true;
                    break;
            }
        }

        if (isImage) {
            localPath = this.baseDir + File.separator + "images" + File.separator + filename;
        } else {
            localPath = this.baseDir + File.separator + filename;
        }
        return localPath;
    }

    /**
     * Returns null when no file exists at getFilePath(), and fetchFromNetwork then sends no
     * Last-Modified.
     */
    protected final String readLastModified() {
        String astr = null;
        if (hasCachedFile()) {
            String filePath = getFilePath();
            final File file = FileUtils.getFile(filePath, null);
            astr = FileUtils.formatLastModified(file);
        }

        return astr;
    }

    protected boolean hasCachedFile() {
        String filePath = getFilePath();
        return FileUtils.fileExists(filePath, null);
    }

    /**
     * Returns null for a missing file. A file that parses to null is deleted. On a parse error the
     * file is deleted unless it is still growing.
     */
    protected T loadFromDisk() {

        final String filePath = getFilePath();
        final InputStream openFileResult = openFile(filePath);
        if (openFileResult == null) {
            return null;
        } else {
            try {
                final T readStreamResult = readStream(openFileResult);
                openFileResult.close();
                if (readStreamResult == null) {
                    FileUtils.deleteFile(filePath, null);
                }
                return readStreamResult;
            } catch (IOException | com.google.gson.JsonIOException | com.google.gson.JsonSyntaxException e) {

                // The file may still be being written; retry while its size keeps growing.
                final File f = FileUtils.getFile(filePath, null);
                // The length is recorded, the code waits 10 ms, and then compares. A larger length
                // leads to another full read; an unchanged length means a corrupt file, which is
                // deleted.
                cachedSize = f.length();

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ee) {
                    ee.printStackTrace();
                    // An interrupted wait skips the size check and reads again at once.
                    return loadFromDisk(); // retry
                }

                if (cachedSize < FileUtils.getFile(filePath, null).length()) {
                    return loadFromDisk(); // retry
                } else {
                    // We need to clean up the cache.
                    FileUtils.deleteFile(filePath, null);
                }
            }
            return null;
        }
    }

    /**
     * url is not set here, and memoryCache starts empty.
     */
    CachedDataLoader(final WeakReference<Context> context_ref, final String baseDir_, final String variant_) {
        contextRef = context_ref;
        baseDir = baseDir_;
        variant = variant_;
    }

    protected final synchronized void reset() {
        // With callback cleared, results from fetches still in flight are dropped. retryCount,
        // url, baseDir and variant keep their values.
        callback = null;
        useCompositeKey = true;
        cachedSize = 0;
        memoryCache.clear();
    }
}
