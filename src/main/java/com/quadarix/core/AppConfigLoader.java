package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;

final class AppConfigLoader extends CachedDataLoader<MPAppConfig> {
    /**
     * Uses a composite key, error code 1004, and a url built from the solution id and the language.
     */
    AppConfigLoader(final WeakReference<Context> context, final String solutionId, final String language) {
        super(context, solutionId, language);
        useCompositeKey = true;
        errorCode = MIError.DATALOADER_APPCONFIG_OFFLINE_DATA_NOT_FOUND;
        url = SyncUrls.appConfigUrl(baseDir, variant);
    }

    @Override
    protected final void setListener(final ResultCallback<MPAppConfig> listener) {
        load(url, listener);
    }

    @Override
    protected final MPAppConfig parseStream(final InputStream stream) {
        return MPJsonParser.parse(stream, new AppConfigStreamToken().getType());
    }

    @Override
    protected final MPAppConfig parseString(final String data) {
        return MPJsonParser.parse(data, new AppConfigStringToken().getType());
    }

    /**
     * The url is rebuilt so the next load uses the new language.
     */
    protected final void setLanguage(final String language) {
        variant = language;
        url = SyncUrls.appConfigUrl(baseDir, variant);
    }
}
