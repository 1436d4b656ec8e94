package com.quadarix.core;

import android.util.Log;

import java.util.HashMap;

/**
 * Loads "micommon" at most once. Load errors are logged and swallowed, so callers must check
 * isLibraryLoaded.
 */
final class NativeLibLoader {
    private static HashMap<String, Boolean> loadedLibraries;

    static void loadNativeLibrary() {
        if (loadedLibraries == null) {
            loadedLibraries = new HashMap<>(1);
        }

        try {
            //Load the library if we haven't already
            if (!loadedLibraries.containsKey("micommon")) {
                // The library counts as loaded once its classes load.
                Class.forName("com.mapspeople.micommon.MILocationService");
                loadedLibraries.put("micommon", true);
            }
        } catch (ClassNotFoundException | LinkageError ex) {
            Log.w("SharedLibraryLoader", StringBuilders.of("Didn't load the native lib: ").append(ex.getMessage()).toString());
        } catch (SecurityException sx) {
            Log.w("SharedLibraryLoader", StringBuilders.of("Didn't load the native lib: ").append(sx.getMessage()).toString());
        } catch (NullPointerException nx) {
            Log.w("SharedLibraryLoader", StringBuilders.of("Didn't load the native lib: ").append(nx.getMessage()).toString());
        }
    }

    /**
     * True only once the library's classes have loaded without throwing.
     */
    static boolean isLibraryLoaded() {
        return loadedLibraries != null && loadedLibraries.get("micommon") != null;
    }
}
