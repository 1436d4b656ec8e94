/*
 * Receives app-wide component callbacks. On a configuration change it logs the new configuration
 * and has the shared QuadaRix display helper recompute density. The low-memory and trim-memory
 * callbacks do nothing.
 */
package com.quadarix.core;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final class ConfigurationListener implements ComponentCallbacks2 {

    public ConfigurationListener() {}

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        QuadaRix.getInstance();
        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - onApplicationConfigurationChanged: " + newConfig);
        // A null configuration is still logged but skips the density update.
        if (newConfig != null) {
            QuadaRix.getInstance().displayHelper.updateDensity();
        }
    }

    @Override
    public final void onLowMemory()
    {
        // leaving this empty for now
    }

    @Override
    public final void onTrimMemory(int level)
    {
        // leaving this empty for now
    }
}
