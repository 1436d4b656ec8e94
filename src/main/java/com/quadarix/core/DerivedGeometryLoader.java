/*
 * Loads the solution's derived geometry list through the cached loader base and wraps it in a
 * GeometryIndex. Loading starts when a listener is set and uses the url built in the constructor.
 * Both parse paths read a list of MPDerivedGeometry and build the index from it.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

final class DerivedGeometryLoader extends CachedDataLoader<GeometryIndex>{
    /**
     * Solution id only, no language; error code 1044.
     */
    DerivedGeometryLoader(final WeakReference<Context> context, final String solutionId){
        super(context, solutionId, null);
        useCompositeKey = true;
        errorCode = MIError.DATALOADER_GEOMETRY_OFFLINE_DATA_NOT_FOUND;
        // Only the base directory goes into the url, since no variant is given.
        url = SyncUrls.derivedGeometryUrl(baseDir);
    }

    @Override
    protected final void setListener(final ResultCallback<GeometryIndex> listener) {
    load(url, listener);
    }

    @Override
    protected final GeometryIndex parseStream(final InputStream stream) {

        List<MPDerivedGeometry> list = MPJsonParser.parse(stream, new DerivedGeometryListStreamToken().getType());

        return new GeometryIndex(list);
    }

    @Override
    protected final GeometryIndex parseString(final String data) {
        // The string path uses its own token class, separate from the stream path.
        List<MPDerivedGeometry> list = MPJsonParser.parse(data, new DerivedGeometryListStringToken().getType());

        return new GeometryIndex(list);
    }
}
