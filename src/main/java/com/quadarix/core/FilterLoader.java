/*
 * Loads a solution's categories in one language. The constructor fixes the URL from the base
 * directory and the language. setListener starts the load with the caller's callback, and the
 * parent calls parseStream or parseString to turn the JSON list into an MPCategoryCollection.
 * setLanguage must run before setListener if the new language is to be fetched.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Loads categories. The language is used as the variant in both the composite key and the URL.
 */
final class FilterLoader extends CachedDataLoader<MPCategoryCollection>
{
    FilterLoader( WeakReference<Context> context, String solutionId, String language )
    {
        super( context, solutionId, language );

        // The composite key brings the variant into the cache key, so each language is cached on
        // its own.
        this.useCompositeKey = true;
        errorCode = MIError.DATALOADER_CATEGORIES_OFFLINE_DATA_NOT_FOUND;
        // Built from the variant the parent stored, which is the language passed in.
        url = SyncUrls.categoriesUrl( baseDir, variant );
    }

    @Override
    protected void setListener( ResultCallback<MPCategoryCollection> cb )
    {
        load( url, cb );
    }

    /**
     * Updates variant and url together, so both refer to the same language.
     */
    protected final void setLanguage( String language )
    {
        this.variant = language;
        url = SyncUrls.categoriesUrl( baseDir, language );
    }

    @Override
    protected final MPCategoryCollection parseStream( InputStream stream )
    {
        Type type = new CategoryListStreamToken().getType();
        ArrayList<MPCategory> categories = MPJsonParser.parse(stream, type);

        // A failed parse returns null rather than an empty collection.
        return categories != null ? new MPCategoryCollection(categories) : null;
    }

    @Override
    protected final MPCategoryCollection parseString( String json )
    {
        Type type = new CategoryListStringToken().getType();
        ArrayList<MPCategory> categories = MPJsonParser.parse( json, type );

        return categories != null ? new MPCategoryCollection(categories) : null;
    }
}
