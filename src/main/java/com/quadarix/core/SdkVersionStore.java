/*
 * Saves the SDK version name and code to private shared preferences off the calling thread. The
 * work is queued on a SingleThreadExecutor that is created on first use.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.SharedPreferences;

final class SdkVersionStore {

    static SingleThreadExecutor saveExecutor;

    static void saveSdkVersion(Context context, String version, int versionCode) {
        if (saveExecutor == null) {
            saveExecutor = new SingleThreadExecutor();
        }

        saveExecutor.execute(() -> {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE).edit();
            editor.putString("MISDKVersion", version);
            editor.putInt("MISDKVersionCode", versionCode);
            // apply writes in the background and reports no failure to the caller.
            editor.apply();
        });
    }
}
