/*
 * Loads buildings as an MPBuildingCollection through the CachedDataLoader base. The URL is built
 * from the base folder and the locale, and JSON arriving as a stream or a string is parsed into a
 * building list. The result is held in a memory cache under one key. A second load for the same
 * key merges into the stored collection instead of replacing it, so holders of that instance see
 * the new buildings. setLanguage changes the locale and the URL together, and clearMemory releases
 * every building before emptying the cache.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Caches building collections under getCacheKey(). Later loads for the same key merge into the
 * stored collection.
 */
final class BuildingLoader extends CachedDataLoader<MPBuildingCollection>
{
    @Override
    protected final void putInMemory(MPBuildingCollection object)
    {
        MPBuildingCollection buildings = object;
        String cacheKey = getCacheKey();
        MPBuildingCollection cachedBuildings = memoryCache.get(cacheKey);

        boolean merged = false;

        // The stored instance is updated through merge rather than replaced. A new instance is
        // stored only when the key is absent.
        if (cachedBuildings != null)
        {
            merged = true;
            cachedBuildings.merge(buildings);
        }

        if (!merged)
        {
            memoryCache.put(cacheKey, buildings);
        }
    }

    @Override
    protected final MPBuildingCollection parseStream(InputStream is)
    {
        // MPJsonParser.parse returns an untyped result, which is cast here to the list type the
        // token names. The cast is unchecked.
        ArrayList<MPBuilding> buildings = (ArrayList<MPBuilding>) MPJsonParser.parse(is, new BuildingListStreamToken().getType());

        // A failed parse yields null, not an empty collection.
        return buildings == null ? null : new MPBuildingCollection(buildings);
    }

    @Override
    protected final MPBuildingCollection parseString(String result)
    {
        ArrayList<MPBuilding> buildings = (ArrayList<MPBuilding>) MPJsonParser.parse(result, new BuildingListStringToken().getType());

        return buildings == null ? null : new MPBuildingCollection(buildings);
    }

    @Override
    protected final void setListener(ResultCallback<MPBuildingCollection> listener)
    {
        // Setting a listener starts a load of the current url at once, and the resulting
        // collection is reported to that listener.
        load(url, listener);
    }

    @Override
    protected final void clearMemory()
    {
        if (memoryCache != null)
        {
            Set<Map.Entry<String, MPBuildingCollection>> entries = memoryCache.entrySet();

            for (Map.Entry<String, MPBuildingCollection> e : entries)
            {
                MPBuildingCollection buildings = e.getValue();
                // Walks each building list from its last index down to 0, so an empty list
                // releases nothing.
                int i = buildings.buildings.size();

                // Every building in every entry is released before the map is cleared.
                while (--i >= 0)
                {
                    buildings.buildings.get(i).release();
                }
            }

            memoryCache.clear();
        }
    }

    BuildingLoader(WeakReference<Context> context, String baseDir, String locale)
    {
        super(context, baseDir, locale);
        this.useCompositeKey = true;
        errorCode = MIError.DATALOADER_BUILDINGS_OFFLINE_DATA_NOT_FOUND;
        // url depends on baseDir and variant; setLanguage rebuilds it whenever the locale changes.
        url = SyncUrls.buildingsUrl(this.baseDir, this.variant);
    }

    protected final void setLanguage(String locale)
    {
        // variant and url change together, so the next load fetches the data for the new locale.
        this.variant = locale;
        this.url = SyncUrls.buildingsUrl(baseDir, locale);
    }
}
