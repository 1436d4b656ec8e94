/*
 * Loads the app user roles as an MPUserRoleCollection through CachedDataLoader, parsing either a
 * stream or a string with MPJsonParser and Gson type tokens. The constructor fixes the
 * composite-key flag, the offline error code and the URL. setListener starts a load of the current
 * url at once, so a language change through setLanguage affects only loads started after it.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Loads the app user roles. The language is used as the variant in both the composite key and the
 * URL.
 */
final class UserRoleLoader extends CachedDataLoader<MPUserRoleCollection>
{
    UserRoleLoader( WeakReference<Context> context, String baseDir, String language )
    {
        super( context, baseDir, language );

        this.useCompositeKey = true;
        errorCode = MIError.DATALOADER_USER_ROLES_OFFLINE_DATA_NOT_FOUND;
        url = SyncUrls.appUserRolesUrl( baseDir, variant );
    }

    @Override
    protected void setListener( ResultCallback<MPUserRoleCollection> cb )
    {
        // Registering a callback here also starts a fetch of the stored url.
        load( url, cb );
    }

    /**
     * Updates variant and url together, so both refer to the same language.
     */
    protected final void setLanguage( String language )
    {
        this.variant = language;
        url = SyncUrls.appUserRolesUrl( baseDir, language );
    }

    @Override
    protected final MPUserRoleCollection parseStream( InputStream stream )
    {
        Type type = new UserRoleListStreamToken().getType();
        ArrayList<MPUserRole> userRoles = (ArrayList<MPUserRole>) MPJsonParser.parse(stream, type);

        // A failed parse returns null rather than an empty collection.
        return userRoles != null ? new MPUserRoleCollection(userRoles) : null;
    }

    @Override
    protected final MPUserRoleCollection parseString( String json )
    {
        Type type = new UserRoleListStringToken().getType();
        // Follows the same null-on-failure rule as parseStream, using the string token type.
        ArrayList<MPUserRole> userRoles = (ArrayList<MPUserRole>) MPJsonParser.parse( json, type );

        return userRoles != null ? new MPUserRoleCollection(userRoles) : null;
    }
}
