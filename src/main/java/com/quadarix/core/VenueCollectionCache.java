/*
 * Loads the venue list for one language variant through the caching loader, parsing JSON from a
 * stream or a string into a venue collection. Composite cache keys are enabled, and the URL is
 * rebuilt from the base directory and variant whenever the language changes.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class VenueCollectionCache extends CachedDataLoader<MPVenueCollection> {
    VenueCollectionCache(final WeakReference contextWeakRef, final String baseDir, final String variant) {
        super(contextWeakRef, baseDir, variant);
        this.useCompositeKey = true;
        errorCode = MIError.DATALOADER_VENUES_OFFLINE_DATA_NOT_FOUND;
        url = SyncUrls.venuesUrl(baseDir, variant);
    }

    /**
     * Takes the language as the variant and rebuilds the venues URL from the base dir and variant.
     */
    protected final void setLanguage(String language) {
        this.variant = language;
        url = SyncUrls.venuesUrl(this.baseDir, this.variant);
    }

    /**
     * A later load under the same key merges into the cached collection instead of replacing it,
     * so that object stays in place.
     */
    @Override
    protected final void putInMemory(MPVenueCollection value) {
        MPVenueCollection incomingObject = value;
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
    protected final MPVenueCollection parseStream(final InputStream inputStream) {
        // A null parse result gives null rather than an empty collection.
        ArrayList<MPVenue> list = (ArrayList<MPVenue>) MPJsonParser.parse(inputStream, (new VenueListStreamToken()).getType());
        return list != null ? new MPVenueCollection(list) : null;
    }

    @Override
    protected final MPVenueCollection parseString(final String jsonStringData) {
        ArrayList<MPVenue> list = (ArrayList<MPVenue>) MPJsonParser.parse(jsonStringData, (new VenueListStringToken()).getType());
        return list != null ? new MPVenueCollection(list) : null;
    }

    /**
     * Setting a listener starts a load of the current URL that reports to it.
     */
    @Override
    protected final void setListener(ResultCallback<MPVenueCollection> listener) {
        this.load(this.url,listener);
    }
}
