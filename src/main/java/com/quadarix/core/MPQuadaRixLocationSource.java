/*
 * Loads the locations on a background executor through a LocationDataCache and passes the results
 * to the registered observers and an optional internal status listener. addLocationsObserver
 * starts the first load, and reloadIfActive and reloadAndReport queue later ones. Each load
 * reports INITIALISING, asks the cache for the URL of the current language and user roles, and
 * gets the result in onLoaded. onLoaded works out which earlier locations were deleted, swaps in
 * the new list, notifies the observers and sets AVAILABLE or UNAVAILABLE. After terminate(),
 * queued loads and late results are dropped and no observers remain.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The built-in location source: the solution's locations from the sync service, in the current
 * language and for the applied user roles, kept on disk through a LocationDataCache. The first
 * observer starts the first load; reloadIfActive() and reloadAndReport() load the locations
 * again. Each load reports INITIALISING, then the changed locations and AVAILABLE, or UNAVAILABLE
 * when no locations could be had.
 */
public class MPQuadaRixLocationSource implements MPLocationSource {

    /**
     * Held weakly so the source does not keep the context alive; it is passed on to the cache as
     * is.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Also the lock for adding, removing and copying observers.
     */
    private final ArrayList<MPLocationsObserver> observers = new ArrayList<>();
    /**
     * Created by the first load with the language of that moment; later loads reuse it and change
     * only its variant, user roles and URL.
     */
    private LocationDataCache loader;
    /**
     * The collection of the last load. A load that gives the same collection has updated it in
     * place; a new one holds new instances of every location.
     */
    private LocationCollection collection;
    /**
     * Replaced, never changed in place: each load swaps in a new unmodifiable list, so a reader
     * keeps a consistent snapshot.
     */
    private volatile List<MPLocation> locations = Collections.emptyList();
    private volatile MPLocationSourceStatus status = MPLocationSourceStatus.NOT_INITIALIZED;
    private volatile MPLocationSourceOnStatusChangedListener internalListener;
    /**
     * Set by the first addLocationsObserver and never cleared, so only that call starts a load and
     * later calls only register.
     */
    private volatile boolean started;
    private volatile boolean terminated;

    protected MPQuadaRixLocationSource(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    public List<MPLocation> getLocations() {
        return locations;
    }

    /**
     * The first observer ever added starts the first load.
     */
    @Override
    public void addLocationsObserver(MPLocationsObserver observer) {
        if (observer == null) {
            return;
        }
        boolean start;
        // Under this source's lock, as onLoaded: an observer added after a load (the first
        // observer starts it) is handed the locations the others got.
        synchronized (this) {
            synchronized (observers) {
                // Adding the same observer twice keeps one entry, so it is not notified twice.
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
                // Read and set under the observers lock, so two concurrent first observers cannot
                // both start a load.
                start = !started && !terminated;
                started = true;
            }
            // Only a finished load hands a new observer the current list at once; during a load it
            // waits for onLoaded, which takes the same lock.
            if (status == MPLocationSourceStatus.AVAILABLE) {
                observer.onLocationsUpdated(locations, this);
            }
        }
        // Queued after the locks are released; reload only posts the load to the background
        // executor.
        if (start) {
            reload(null);
        }
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    @Override
    public MPLocationSourceStatus getStatus() {
        return status;
    }

    /**
     * @return 1, the built-in source's id
     */
    @Override
    public int getSourceId() {
        return 1;
    }

    @Override
    public void clearCache() {
        // Read once into a local; a null loader means no load has run yet, so there is nothing to
        // clear.
        final LocationDataCache cache = loader;
        if (cache != null) {
            cache.clearMemory();
        }
    }

    @Override
    public void terminate() {
        // Set first, so a queued or running load sees it and drops its result, and later
        // reloadIfActive calls return false.
        terminated = true;
        internalListener = null;
        synchronized (observers) {
            observers.clear();
        }
        final LocationDataCache cache = loader;
        if (cache != null) {
            cache.reset();
        }
    }

    /**
     * The source is active once an observer has started it. An active source loads its locations
     * again, in the language and for the user roles now set.
     *
     * @return true if the source is active, so a new status follows
     */
    final boolean reloadIfActive() {
        if (!started || terminated) {
            return false;
        }
        reload(null);
        return true;
    }

    /**
     * Loads the locations again and tells the listener the outcome.
     */
    final void reloadAndReport(OnResultReadyListener listener) {
        // Unlike reloadIfActive, this loads before any observer has been added; after terminate
        // the load returns early and the listener is not called.
        reload(listener);
    }

    /**
     * Also told of every status the source reports, with the source's id; null removes it.
     */
    final void setInternalOnStatusChangeListener(MPLocationSourceOnStatusChangedListener listener) {
        internalListener = listener;
    }

    private void reload(OnResultReadyListener listener) {
        BackgroundExecutor.execute(() -> load(listener));
    }

    /**
     * The loader's lock is never taken while holding this source's, as the loader delivers its
     * result while holding its own.
     */
    private void load(OnResultReadyListener listener) {
        if (terminated) {
            return;
        }
        // Language and roles are read once, so the whole load uses one matching pair.
        final String language = QuadaRix.getLanguage();
        final List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();
        final LocationDataCache cache;
        synchronized (this) {
            if (loader == null) {
                loader = new LocationDataCache(contextRef, QuadaRix.getAPIKey(), language);
            }
            cache = loader;
        }
        setStatus(MPLocationSourceStatus.INITIALISING);
        // The cache's fields are set and its load started in one locked block, so a concurrent
        // load cannot mix one language's URL with another language's roles.
        synchronized (cache) {
            cache.variant = language;
            cache.userRoles = userRoles;
            cache.url = SyncUrls.locationsUrl(cache.baseDir, language, userRoles);
            cache.load(cache.url, (loaded, error) -> onLoaded(loaded, error, listener));
        }
    }

    private synchronized void onLoaded(LocationCollection loaded, MIError error, OnResultReadyListener listener) {
        if (terminated) {
            return;
        }
        if (loaded != null) {
            final List<MPLocation> previous = locations;
            // The new list holds the loaded collection's added locations, then its updated ones.
            final ArrayList<MPLocation> current = new ArrayList<>(loaded.getAddedLocations());
            current.addAll(loaded.getUpdatedLocations());
            final ArrayList<MPLocation> deleted = new ArrayList<>();
            // A collection updated in place lists the ids it deleted, so only those earlier
            // locations are reported; with A, B and C before and deleted id B, only B is reported.
            if (loaded == collection) {
                final List<String> deletedIds = loaded.getDeletedLocationIds();
                for (MPLocation location : previous) {
                    if (deletedIds.contains(location.getLocationId())) {
                        deleted.add(location);
                    }
                }
            } else {
                // A new collection holds new instances of every location, so all earlier ones are
                // reported deleted; on the first load the earlier list is empty and nothing is
                // reported.
                deleted.addAll(previous);
            }
            collection = loaded;
            locations = Collections.unmodifiableList(current);

            // Each observer gets the deletions before the update, and AVAILABLE is set only after
            // every observer has the new list.
            for (MPLocationsObserver observer : copyObservers()) {
                if (!deleted.isEmpty()) {
                    observer.onLocationsDeleted(deleted, this);
                }
                observer.onLocationsUpdated(locations, this);
            }
            setStatus(MPLocationSourceStatus.AVAILABLE);
        } else {
            // A failed load keeps the earlier locations and collection; only the status changes.
            setStatus(MPLocationSourceStatus.UNAVAILABLE);
        }
        if (listener != null) {
            // The listener gets the error on both paths, null or not, after the status has been
            // set.
            listener.onResultReady(error);
        }
    }

    private void setStatus(MPLocationSourceStatus newStatus) {
        // Observers are called on a copy of the list, so one may remove itself while being
        // notified without breaking the loop.
        status = newStatus;
        for (MPLocationsObserver observer : copyObservers()) {
            observer.onStatusChanged(newStatus, this);
        }
        // Read once into a local, so a concurrent setInternalOnStatusChangeListener(null) or
        // terminate cannot clear it between the check and the call.
        final MPLocationSourceOnStatusChangedListener listener = internalListener;
        if (listener != null) {
            listener.onStatusChanged(newStatus, getSourceId());
        }
    }

    private List<MPLocationsObserver> copyObservers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }
}
