/*
 * Decides whether the device may and can download: a global switch can deny every check, and
 * otherwise the active network's capabilities are inspected.
 */
package com.quadarix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class NetworkUtils
{
    static final String TAG = UrlClient.class.getSimpleName();

    static boolean isOnline( Context context )
    {
        if( !allowDownload )
        {
            MPDebugLog.LogD( TAG, "\nisOnline(): online check invoked but denied because QuadaRix.sIsAllowedToDownloadData is set to FALSE\n" );
            return false;
        }

        try
        {
            if( context == null )
            {
                // A null context falls back to QuadaRix.getContext(); if that is null too, the
                // result is false.
                context = QuadaRix.getContext();
            }

            if( context != null )
            {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final Network network = cm.getActiveNetwork();
                if( network == null )
                {
                    return false;
                }
                final NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if( nc == null )
                {
                    return false;
                }
                // Online means the active network uses Wi-Fi, cellular, Ethernet or Bluetooth
                // transport; any other transport counts as offline.
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
        }
        catch( Exception ex )
        {
            // Any failure, such as a null connectivity service, is logged and treated as offline.
            MPDebugLog.LogE( TAG, "Failed network availability checking!" );
        }

        return false;
    }

    /**
     * Defaults to true; setAllowDownload changes it for every later isOnline call.
     */
    private static boolean allowDownload = true;

    static void setAllowDownload( boolean onOff )
    {
        allowDownload = onOff;
    }

    static boolean isAllowedToDownload()
    {
        return allowDownload;
    }
}
