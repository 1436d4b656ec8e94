/*
 * Loads the solution description for a base directory through CachedDataLoader, parsing JSON from
 * a stream or a string and stamping the base directory on the result.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

final class SolutionLoader extends CachedDataLoader<MPSolution> {
    SolutionLoader( WeakReference<Context> context, String baseDir )
    {
        super( context, baseDir, null);

        this.useCompositeKey = false;
        errorCode = MIError.DATALOADER_SOLUTION_OFFLINE_DATA_NOT_FOUND;
        url = SyncUrls.solutionsUrl(baseDir);
    }

    @Override
    protected void setListener(ResultCallback<MPSolution> cb ) {
        // Registering the callback starts loading right away, with the result delivered to it.
        load(url, cb);
    }

    /**
     * The URL depends only on baseDir. The language does not change it.
     */
    protected final void setLanguage(String language) {
        url = SyncUrls.solutionsUrl(baseDir);
    }

    @Override
    protected final MPSolution parseStream(InputStream stream) {
        Type type = new SolutionStreamToken().getType();
        MPSolution s = (MPSolution) MPJsonParser.parse(stream, type);
        // A null parse result is returned as is, without setting the base directory.
        if(s != null)
        {
            s.setBaseDir( baseDir );
        }
        return s;
    }

    @Override
    protected final MPSolution parseString(String inputString) {
        Type type = new SolutionStringToken().getType();
        MPSolution s = (MPSolution) MPJsonParser.parse(inputString, type);
        if(s != null)
        {
            s.setBaseDir( baseDir );
        }
        return s;
    }

}
