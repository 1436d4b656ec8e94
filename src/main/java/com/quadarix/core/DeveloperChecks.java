/*
 * Checks SDK state and thread use, and throws only in developer mode. Outside developer mode the
 * condition and initialization checks return false and the thread checks do nothing, so callers
 * must act on the returned boolean. The initialization checks read QuadaRix's static instance and
 * running state, while isSdkReady checks for a failed initialization instead.
 */
package com.quadarix.core;

import android.os.Looper;

import com.quadarix.core.errors.QuadaRixException;

final class DeveloperChecks {

    interface Action {
        void execute();
    }

    /**
     * Returns the condition unchanged, so it can sit inline in an if; the error becomes the
     * message through String.valueOf, so a null error gives the text "null".
     */
    static boolean checkCondition(final boolean condition, final Object error) {
        if (MPDebugLog.isDeveloperMode()) {
            if (!condition) {
                throw new IllegalArgumentException(String.valueOf(error));
            }
        }
        return condition;
    }

    static boolean isSdkReady() {
        return (QuadaRix.instance != null && !QuadaRix.hasInitializationFailed());
    }

    /**
     * Unlike the other checks, the failure action runs in every mode and nothing is thrown.
     */
    static boolean requireReady(final Action onFail) {
        if (QuadaRix.instance == null || !QuadaRix.isRunning()) {
            onFail.execute();
            return false;
        }
        return true;
    }

    static boolean requireInitialized(final String errorSuffix) {
        if (QuadaRix.instance == null && !QuadaRix.isRunning()) {
            if (MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + errorSuffix);
            } else {
                return false;
            }
        }
        return true;
    }

    static boolean ensureInitialized() {
        // Fails when the instance is missing or the SDK is not running.
        if(QuadaRix.instance == null || !QuadaRix.isRunning()) {
            if (MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + " -  QuadaRix SDK hasn't been initialized");
            }
            return false;
        }
        return true;
    }

    static void checkLocationThread() {
        if (MPDebugLog.isDeveloperMode()) {
            // Either SDK thread passes; the message gives the thread name and whether it is the
            // main looper's thread.
            if (!BackgroundExecutor.isLocationThread() && !BackgroundExecutor.isRenderThread()) {
                Thread thread = Thread.currentThread();
                StringBuilder err = new StringBuilder();
                err.append("Not on the SDK Location Service or render thread: ");
                err.append("Thread Name: ").append(thread.getName()).append(", isMain: ").append(Looper.myLooper() == Looper.getMainLooper());
                throw new IllegalStateException(err.toString());
            }
        }
    }

    static void checkMainThread() {
        if (MPDebugLog.isDeveloperMode()) {
            if (!BackgroundExecutor.isMainThread()) {
                throw new IllegalStateException("Not on the main thread");
            }
        }
    }
}
