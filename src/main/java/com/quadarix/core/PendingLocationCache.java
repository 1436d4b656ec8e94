package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A static MPLocation cache. Holds locations by id and hands them to its listener
 * once they are found in a given list of locations.
 */
final class PendingLocationCache {

    private static PendingLocationCache instance = null;

    private final HashMap<String, MPLocation> locationsById;

    private OnWillUpdateLocationsOnMap willUpdateListener;

    private PendingLocationCache() {
        locationsById = new HashMap<>();
    }

    /**
     * Created lazily on first access.
     */
    static PendingLocationCache getInstance() {
        if (PendingLocationCache.instance == null) {
            PendingLocationCache.instance = new PendingLocationCache();
        }
        return PendingLocationCache.instance;
    }

    final void setWillUpdateListener(OnWillUpdateLocationsOnMap listener) {
        this.willUpdateListener = listener;
    }

    /**
     * Caches the given MPLocations that are not cached yet.
     * @param locations - a List of MPLocations to be cached.
     */
    final void cacheLocations(List<MPLocation> locations) {
        // The first location cached for an id wins; later ones with the same id are ignored.
        for (MPLocation loc : locations) {
            if (!this.locationsById.containsKey(loc.getLocationId())) {
                this.locationsById.put(loc.getLocationId(), loc);
            }
        }
    }


    /**
     * Dispatches the cached locations to the listener.
     * @param locations - a List of MPLocations; those that are cached are dispatched and removed from the cache
     */
    final void dispatchCachedLocations(List<MPLocation> locations) {
        // Without a listener the cache is left untouched, so matching locations are kept for a
        // later call.
        if (this.willUpdateListener == null) return;
        if (this.locationsById.size() == 0) return;

        // The instances from the given list are dispatched, not the cached ones. Each id is
        // removed once matched, e.g. cache {a, b} with list [b, c] dispatches [b] and keeps {a}.
        List<MPLocation> dispatchList = new ArrayList<>(locationsById.size());
        for (MPLocation location : locations) {
            if (locationsById.containsKey(location.getLocationId())) {
                dispatchList.add(location);
                this.locationsById.remove(location.getLocationId());
            }
        }

        if (dispatchList.size() > 0) {
            // The listener is read when the posted task runs on the main thread, not when it is
            // posted.
            BackgroundExecutor.postMain(() -> {
                notifyLocationsUpdated(dispatchList);
            });
        }
    }

    private void notifyLocationsUpdated(List<MPLocation> locations) {
        willUpdateListener.willUpdateLocationsOnMap(locations);
    }

}
