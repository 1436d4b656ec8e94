/*
 * Loads a map data set through the cached loader base. The constructor sets composite cache keys,
 * the error code for missing offline data and the source url. Both parse hooks turn JSON, from a
 * stream or a string, into an MPDataSet via MPJsonParser.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;

final class MapDataSetLoader extends CachedDataLoader<MPDataSet> {
    @Override
    protected final MPDataSet parseStream(InputStream input)
    {
        return (MPDataSet) MPJsonParser.parse(input, (new DataSetStreamToken()).getType());
    }

    @Override
    protected final MPDataSet parseString(String json)
    {
        return (MPDataSet) MPJsonParser.parse(json, (new DataSetStringToken()).getType());
    }

    @Override
    protected final void setListener(ResultCallback<MPDataSet> listener)
    {
        // Loads the data set from its url
        load(url, listener);
    }

    MapDataSetLoader(WeakReference context, String baseDir) {
        super(context, baseDir, null);
        useCompositeKey = true;
        errorCode = MIError.DATALOADER_OFFLINE_DATA_NOT_FOUND;    // #11
        // This runs after super(), so variant holds whatever value the base constructor left in
        // it.
        url = SyncUrls.datasetUrl(baseDir, variant);

    }

}
