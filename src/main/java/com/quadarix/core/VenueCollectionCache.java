package com.quadarix.core;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class VenueCollectionCache extends CachedDataLoader {
    /**
     * Uses a composite cache key and reports failures with code 1008.
     */
    VenueCollectionCache(final WeakReference contextWeakRef, final String gatewayURI, final String variant) {
        super(contextWeakRef, gatewayURI, variant);
        this.useCompositeKey = true;
        ERROR_CODE = 1008;
        url = SyncUrls.venuesUrl(baseURI, variant);
    }

    /**
     * Ignores key and rebuilds the venues URL from the base URI and variant.
     */
    protected final void reset(String key) {
        url = SyncUrls.venuesUrl(this.baseURI, this.variant);
    }

    /**
     * Merges into a collection already cached under the same key instead of replacing it, so
     * earlier venues are kept. Otherwise the incoming collection is stored.
     */
    @Override
    protected final void putValue(Object value) {
        MPVenueCollection incomingObject = (MPVenueCollection)value;
        String compositeKey = this.getCacheKey();
        MPVenueCollection cachedObject = memoryCache.get(compositeKey);
        boolean cacheValueUpdated = false;
        if (cachedObject != null) {
            cachedObject.merge(incomingObject);
            cacheValueUpdated = true;
        }

        if (!cacheValueUpdated) {
            memoryCache.put(compositeKey, incomingObject);
        }
    }

    @Override
    protected final Object parseStream(final InputStream inputStream) {
        ArrayList<MPVenue> list = (ArrayList<MPVenue>) MPJsonParser.parse(inputStream, (new VenueListType()).getType());
        return list != null ? new MPVenueCollection(list) : null;
    }

    @Override
    protected final Object parseString(final String jsonStringData) {
        ArrayList<MPVenue> list = (ArrayList<MPVenue>) MPJsonParser.parse(jsonStringData, (new VenueListTypeToken()).getType());
        return list != null ? new MPVenueCollection(list) : null;
    }

    /**
     * Starts loading the venues URL with the given listener.
     */
    @Override
    protected final void setListener(ResultCallback imageLoadListener) {
        this.load(this.url,imageLoadListener);
    }
}
