/*
 * Loads route layer JSON, from a stream or a string, into an ObstacleFinder built over the parsed
 * array. Returns null when parsing yields null.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;

final class RouteLayerLoader extends CachedDataLoader<ObstacleFinder> {

    @Override
    protected final ObstacleFinder parseStream( InputStream stream) {
        RouteLayer[] routeLayers = (RouteLayer[]) MPJsonParser.parse( stream, new RouteLayerArrayStreamToken().getType() );
        if( routeLayers != null ) {
            return new ObstacleFinder(routeLayers);
        }
        return null;
    }

    @Override
    protected final ObstacleFinder parseString( String s ) {
        RouteLayer[] routeLayers = (RouteLayer[]) MPJsonParser.parse( s, new RouteLayerArrayStringToken().getType() );
        if( routeLayers != null ) {
            return new ObstacleFinder(routeLayers);
        }
        return null;
    }

    RouteLayerLoader( WeakReference context, String baseDir, String language ) {
        super( context, baseDir, language);
        // Composite keys are switched off and a route-layer error code for missing offline data is
        // set before the url is built.
        useCompositeKey = false;
        errorCode = MIError.DATALOADER_ROUTELAYER_OFFLINE_DATA_NOT_FOUND;
        // The url is built from variant as it stands now; setLanguage later replaces both.
        url = SyncUrls.routeLayerUrl(this.baseDir , variant );
    }

    /**
     * Loading uses whatever url is current, so setLanguage must run first for a different language
     * to take effect.
     */
    @Override
    protected final void setListener( ResultCallback<ObstacleFinder> callback ) { load(url,callback); }

    protected final void setLanguage(String language ) {
        variant = language;
        url = SyncUrls.routeLayerUrl(baseDir , language);
    }
}
