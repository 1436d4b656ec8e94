package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Handles images loading with caching support.
 * Each image is loaded from disk or network and then stored in an in-memory cache.
 * In case of network load, the image is also written to the disk cache.
 */

final class CachedImageTask extends CachedDataLoader {

    /**
     * Derived from url on first use; load may replace it with a name stripped of its query part.
     */
    private String cachedFileName;
    private String cacheDir;

    /**
     * The base gets no base dir and no variant; url and cache directory are set directly.
     */
    CachedImageTask(final WeakReference<Context> context, final String resourceUrl, final String fullCacheDir) {
        super(context, null, null);
        url = resourceUrl;
        cacheDir = fullCacheDir;
    }

    @Override
    protected final void setListener(final ResultCallback listener) {
        // Setting the listener starts the load at once.
        load(url, listener);
    }

    @Override
    protected final Bitmap parseString(final String text) {
        // Images are only decoded from streams, so text input yields null.
        return null;
    }

    @Override
    protected final Bitmap parseStream(final InputStream stream) {
        return BitmapUtils.decodeBitmap(stream, url);
    }

    @Override
    protected final String getFilePath() {
        if (cachedFileName == null) {
            cachedFileName = DataSetFileCache.getFileName(url);
        }

        return cacheDir + File.separator + "images" + File.separator + cachedFileName;
    }

    @Override
    protected final boolean hasCachedFile() {
        String path = getFilePath();
        // Tried first as given, then relative to the images folder.
        boolean result = FileUtils.fileExists(path, null);

        if (!result) {
            // otherwise look for it relative to the images folder
            result = FileUtils.fileExists(path, cacheDir + File.separator + "images");
        }

        return result;
    }

    @Override
    protected final Bitmap loadFromDisk() {
        // Uses cachedFileName directly, so getFilePath or hasCachedFile must have run first to set
        // it.
        final String filePath = cacheDir + File.separator + "images" + File.separator + cachedFileName;
        final InputStream input = openFile(filePath);
        Bitmap bmp = null;
        if (input != null) {
            try {
                bmp = (Bitmap) readStream(input);
            } catch (IOException | com.google.gson.JsonIOException | com.google.gson.JsonSyntaxException ignored) {
                return bmp;
            }
            try {
                input.close();
                // A file that decodes to null is deleted so it no longer counts as cached.
                if (bmp == null) {
                    FileUtils.deleteFile(getFilePath(), null);
                }
            } catch (IOException | com.google.gson.JsonIOException | com.google.gson.JsonSyntaxException ignored) {
            }
        }
        return bmp;
    }

    @Override
    protected final void load(final String resourceUrl, final ResultCallback listener) {
        this.callback = listener;

        // Cache checks and the choice of source happen under the same lock as network results.
        synchronized (this) {

            boolean hasCache = hasCachedFile();
            final boolean hasData = getFromMemory() != null;
            final boolean hasConnection = NetworkUtils.isOnline(null);

            // When offline and nothing is cached for a URL with query parameters,
            // look for the cached file under the name without the query part.
            final Pattern pattern = Pattern.compile("(.*\\?.*=.*)");

            // Only when offline: drops everything from the first '?' in the derived file name and
            // checks the cache again.
            if (!hasCache && pattern.matcher(resourceUrl).find() && !NetworkUtils.isOnline(null)) {
                String key = DataSetFileCache.getFileName(url);
                cachedFileName = key.replaceAll("(\\?.*)", "").trim();
                hasCache = hasCachedFile();
            }

            if (hasConnection) {
                // Always try to fetch from the internet to get our latest data from the server.
                if (hasCache && hasData) {
                    // Additionally let's return what we have in the cache now.
                    loadFallback(resourceUrl, true, true);
                } else {
                    // Otherwise let's start the network operation,
                    fetchFromNetwork(resourceUrl, hasData, hasCache);
                }
            } else {
                // no connection
                if (hasCache) {
                    // Offline with a disk file: serve it, whether or not a memory copy exists.
                    loadFallback(resourceUrl,hasData,true);
                } else {
                    // We have no cached data, display a message and do nothing.
                    MPDebugLog.LogE("w", "No offline data available and no connection");
                    // Reports the loader's errorCode when there is neither cache nor connection.
                    deliverResult(null, new MIError(errorCode));
                }
            }
        }
    }

    @Override
    protected final void fetchFromNetwork(final String resourceUrl, final boolean hasData, final boolean hasCache) {
        HttpRequest.HttpRequestBuilder reqBuilder = new HttpRequest.HttpRequestBuilder(resourceUrl);
        // Sends the cache file's last-modified date so the server can answer 304.
        if (readLastModified() != null) {
            reqBuilder.setLastModified(readLastModified());
        }
        // The server response is cached under the images folder with the name derived from url.
        reqBuilder.setCacheFile(DataSetFileCache.getFileName(url), cacheDir + File.separator + "images");
        // The cast selects the ResponseHandler overload, so the body arrives as a stream.
        UrlClient.fetchIfValid(reqBuilder.build(), (ResponseHandler) (u, data, statusCode, message) -> {
            synchronized (CachedImageTask.this) {
                Bitmap bmp = null;
                boolean ok = true;
                MIError error = null;
                switch (IndexUtils.toZeroBased(StatusCodeClassifier.getStatusClass(statusCode))) {
                    case 1:
                        // Only 200 decodes a body; other codes in this class give error 8000.
                        if (statusCode == 200) {
                            if (data != null) {
                                bmp = BitmapUtils.decodeBitmap(data, url);
                            }
                            if (bmp != null) {
                                synchronized (CachedImageTask.this) {
                                    // only PNG guarantees lossless compression
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value of 100 has no
                                    // effect.
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                                    final String txtFilePath = getFilePath();
                                    // Written to getFilePath so a later hasCachedFile finds
                                    // it.
                                    FileUtils.writeFileBytes(txtFilePath, null, os.toByteArray());
                                    putInMemory(bmp);
                                    // Delivers whatever the memory cache now holds.
                                    bmp = (Bitmap) getFromMemory();
                                }
                            }
                        } else {
                            error = new MIError(MIError.HTTP_UNHANDLED_CODE, statusCode);
                        }
                        break;

                    case 2:
                        if (statusCode == 304) {
                            // not modified, we do not need to load any data
                            loadFallback(url, hasData, hasCache);
                            // Returning skips deliverResult; loadFallback supplies the result.
                            return;
                        }
                        error = new MIError(MIError.HTTP_UNHANDLED_CODE, statusCode);
                        break;

                    case 3:
                        if (statusCode == 403) {
                            error = new MIError(MIError.INVALID_API_KEY, statusCode);
                        } else {
                            error = new MIError(MIError.HTTP_CLIENT_ERROR_CODE, statusCode);
                        }
                        break;

                    case 4:
                        // Up to 5 retries, 500 ms apart. The sleep holds the lock. ok=false
                        // suppresses delivery because the retry delivers.
                        if (retryCount < 5) {
                            ok = false;
                            MPDebugLog.LogW("w", "Received error: " + statusCode + "\t\t retrying...");
                            try {
                                Thread.sleep(500);
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            fetchFromNetwork(resourceUrl, hasData, hasCache);
                            retryCount++;
                        } else {
                            // Retries are used up: serve the cache if there is one, else error
                            // 8001.
                            if (hasCache) {
                                MPDebugLog.LogW("w", "Received error: " + statusCode + "\t\t fallback to cached data.");
                                loadFallback(url, hasData, true);
                                return;
                            } else {
                                MPDebugLog.LogE("w", "Received error: " + statusCode + "\t\t And no cached data found!");
                                error = new MIError(MIError.HTTP_SERVER_ERROR_CODE, statusCode);
                            }
                        }
                        break;

                    default:
                        error = new MIError(MIError.HTTP_UNHANDLED_CODE, statusCode);
                        break;
                }
                if (ok) {
                    deliverResult(bmp, error);
                    // Reset only after a delivered result, so the next load starts with a full
                    // retry budget.
                    retryCount = 0;
                }
            }
        });
    }

}
