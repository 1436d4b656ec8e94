/*
 * Tracks which activities have lately been created, started or resumed, and tells the listener
 * whether any remain. Create, start and resume add an activity. Pause, stop and destroy remove it,
 * so an activity that is paused but still visible counts as gone until it resumes. The listener
 * gets true on every add and false on every removal that leaves the list empty. It is called on
 * each such event, not only when the state flips, so it can receive the same value repeatedly.
 */
package com.quadarix.livedata;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quadarix.core.MPDebugLog;

import java.util.ArrayList;

/**
 * Tracks the active activities and reports whether the application has any.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();

    interface ApplicationStateListener {
        void onApplicationStateChanged(boolean isInForeground);
    }

    /**
     * Raw list used as a set. The contains check in addActivity keeps each activity in it at most
     * once, so a single remove() clears it.
     */
    private final ArrayList activities = new ArrayList();
    private final ApplicationStateListener listener;

    ActivityLifecycleTracker(ApplicationStateListener listener) {
        this.listener = listener;
    }

    private int addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }

        // After the add above the list always has at least one entry, so this branch runs on every
        // add.
        if (activities.size() > 0) {
            MPDebugLog.LogI(TAG, "Has active activity");
            listener.onApplicationStateChanged(true);
        }

        return activities.size();
    }

    private int removeActivity(Activity activity) {
        activities.remove(activity);

        if (activities.size() <= 0) {
            MPDebugLog.LogW(TAG, "No active activity");
            listener.onApplicationStateChanged(false);
        }

        return activities.size();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        removeActivity(activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        addActivity(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        addActivity(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        removeActivity(activity);
    }
}
