package com.quadarix.core;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

final class AppConfigLoader extends CachedDataLoader {
    /**
     * Uses a composite key, error code 1004, and a url built from baseUrl and the app key.
     */
    AppConfigLoader(final WeakReference<Context> context, final String tenant, final String appKey) {
        super(context, tenant, appKey);
        useCompositeKey = true;
        errorCode = 1004;
        url = SyncUrls.appConfigUrl(baseUrl, key);
    }

    @Override
    protected final void setListener(final ResultCallback listener) {
        load(url, listener);
    }

    @Override
    protected final Object parseStream(final InputStream stream) {
        // The cast only checks the type; a null parse result passes through.
        return (MPAppConfig) MPJsonParser.parse(stream, new AppConfigTypeToken().getType());
    }

    @Override
    protected final Object parseString(final String data) {
        return (MPAppConfig) MPJsonParser.parse(data, new AppConfigTypeTokenAlt().getType());
    }

    /**
     * The url is rebuilt so the next load uses the new key.
     */
    protected final void updateKey(final String updatedKey) {
        key = updatedKey;
        url = SyncUrls.appConfigUrl(baseUrl, key);
    }
}
