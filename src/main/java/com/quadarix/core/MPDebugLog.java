/*
 * Debug logging and assertions that stay silent unless developer mode is on, with all state kept
 * in static fields. The enableDeveloperMode overloads and setCustomTagPrefix set the shared tag
 * prefix, and SetLogLevel sets the lowest Android priority that still gets printed. Each Log
 * method checks developer mode first, then the level, and prints under the prefix joined to the
 * caller's tag. Assert throws only in developer mode, so with it off a false assertion is ignored.
 */
package com.quadarix.core;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class MPDebugLog {
    static final String DEFAULT_GENERAL_TAG = "MI_SDK_";
    static final boolean ENABLE_ASSERTIONS = true;
    static String sGeneralTag = DEFAULT_GENERAL_TAG;
    private static int sLogLevel = Log.VERBOSE;
    /**
     * The render-all flag is only stored and read here; nothing in this class acts on it.
     */
    private static boolean sDeveloperMode = false, sRenderAll = false;

    private MPDebugLog() {
        // Make sure no instances of this class can be created.
    }

    public static void Assert(boolean assertion) {
        if (isDeveloperMode()) {
            // Only a false assertion reaches the two-argument form, which uses the current tag
            // prefix as its message.
            if (!assertion) Assert(assertion, "" + sGeneralTag);
        }
    }

    public static void enableDeveloperMode(boolean enable, String generalTag) {
        sDeveloperMode = enable;
        // A null or empty tag falls back to the default prefix, so log tags never lose their
        // prefix this way.
        sGeneralTag = TextUtils.isEmpty(generalTag) ? DEFAULT_GENERAL_TAG : generalTag;
    }

    public static void Assert(boolean assertion, String message) {
        if (isDeveloperMode()) {
            if (!assertion) {
                AssertionError err = new AssertionError(message);
                // The failure is written at ASSERT priority with its stack trace before the throw,
                // so it shows in the log even if the error is caught.
                Log.println(Log.ASSERT, sGeneralTag, "ASSERT FAIL: " + message);
                Log.println(Log.ASSERT, sGeneralTag, Log.getStackTraceString(err));
                throw err;
            }
        }
    }

    public static void enableDeveloperMode(boolean enable) {
        sDeveloperMode = enable;
        // This overload always resets the prefix, undoing any earlier custom prefix.
        sGeneralTag = DEFAULT_GENERAL_TAG;
    }

    public static void LogD(String tag, String message) {
        if (isDeveloperMode()) {
            // Android priorities rise from VERBOSE to ERROR, so the default VERBOSE level lets
            // every message through; after SetLogLevel(Log.WARN), LogD and LogI print nothing
            // while LogW and LogE still print.
            if (sLogLevel <= Log.DEBUG) {
                // The tag is the prefix plus the caller's tag, e.g. "MI_SDK_" + "Cache" gives
                // "MI_SDK_Cache".
                Log.d(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogE(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel <= Log.ERROR) {
                Log.e(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogI(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel <= Log.INFO) {
                Log.i(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogW(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel <= Log.WARN) {
                Log.w(sGeneralTag + tag, message);
            }
        }
    }

    public static void SetLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void enableRenderAll(boolean enabled) {
        sRenderAll = enabled;
    }

    public static boolean isDeveloperMode() {
        return sDeveloperMode;
    }

    public static boolean isRenderAll() {
        return sRenderAll;
    }

    /**
     * Set a custom tag for caller to be able to specify specific info in the logs.
     * @param prefix The tag prefix to be used before the specified tag.
     */
    public static void setCustomTagPrefix(@NonNull String prefix){
        // The whole prefix is replaced with no empty check, and a later enableDeveloperMode call
        // overwrites it.
        sGeneralTag = prefix;
    }
}
