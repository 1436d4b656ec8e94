package com.quadarix.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.livedata.MPQuadaRixLiveLocationSource;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationService;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationSourceStatus;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MILocationsObserver;
import com.mapspeople.micommon.MITextProperty;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class LocationRepository {

    static {
        // Runs once when the class is initialised, before any constructor, so the isLibraryLoaded
        // check in the constructor sees the outcome of this load.
        NativeLibLoader.loadNativeLibrary();
    }

    /**
     * Store of locations keyed by location id. addLocations puts into it, removeLocations removes
     * from it, and queryLocations resolves native results through it.
     */
    private final HashMap<String, MPLocation> locationsById = new HashMap<>();
    /**
     * Maps the numeric data id assigned in addLocations back to the location id. The native
     * service reports query results by these numbers, so a number missing here is skipped in
     * queryLocations.
     */
    private final SparseArray<String> locationIdsByNumericId = new SparseArray<>();
    /**
     * One external id can map to several location ids. removeLocations takes ids out of a list but
     * leaves the list in the map, so a lookup can find an empty list.
     */
    private HashMap<String, ArrayList<String>> locationIdsByExternalId = new HashMap<>();
    /**
     * Result list reused by getLocations. Each call clears and refills it and returns this same
     * instance, so a list returned earlier changes with the next call.
     */
    private final ArrayList locationsCache = new ArrayList<MPLocation>();

    /**
     * Native service that holds the groups and answers queries. It stays null when the constructor
     * finds the native library not loaded.
     */
    private MILocationService locationService = null;
    /**
     * Aggregate source, the only one registered with the native service. Its getLocations walks
     * every registered MPLocationSource.
     */
    private MILocationSource locationSource = null;
    /**
     * Created lazily by getLiveLocationSource and used as the only source when setLocationSources
     * gets no sources. terminate terminates it and sets it to null.
     */
    private MPQuadaRixLiveLocationSource liveLocationSource;
    /**
     * Combined status of all sources, recomputed by handleStatusChanged. createLocationSource
     * starts it at NOT_INITIALIZED.
     */
    private MPLocationSourceStatus sourceStatus;
    /**
     * The R-tree is immutable: add and delete return a new tree. The handlers therefore work on a
     * local copy and assign the finished tree back in one step.
     */
    private RTree<MPLocation, Geometry> spatialIndex = RTree.create();
    /**
     * This holds the position each location was last indexed at, and the shape it was indexed by.
     */
    private final HashMap<MPLocation, MPLatLng> lastPositions = new HashMap<>();
    /**
     * The exact Geometry each location was added under. handleUpdated deletes the old entry with
     * it before re-adding, because an R-tree delete has to match both the value and its geometry.
     */
    private final HashMap<MPLocation, Geometry> lastShapes = new HashMap<>();

    /**
     * Null until the first buildGroups call, which afterwards clears and refills this same list.
     */
    private ArrayList<MIGroup> groups;
    /**
     * Raw list of MILocationsObserver registered through the aggregate source. Registration
     * removes before it adds, so each observer is held once.
     */
    private final ArrayList observers = new ArrayList();
    /**
     * The registered sources in registration order, without duplicates. terminate clears it and
     * sets it to null, and handleStatusChanged checks for that.
     */
    private ArrayList<MPLocationSource> sources = new ArrayList<>();
    /**
     * Group index to name for venues, buildings and categories; a category is stored under its
     * key. indexOfGroup searches it.
     */
    private SparseArray<String> groupNames = new SparseArray<>();
    /**
     * Group index to administrative id, filled for venues and buildings only.
     */
    private SparseArray<String> groupNameIndex = new SparseArray<>();
    /**
     * List position to POI type name, filled by setPoiTypes.
     */
    private final SparseArray<String> poiTypeNames = new SparseArray<>();

    /**
     * Set once by terminate. Observer callbacks, the phases of buildGroups and the asynchronous
     * query runners check it to stop early.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();
    /**
     * The one observer attached to every source. createObserver creates it once.
     */
    private MPLocationsObserver sourceObserver = null;

    /**
     * Returns at once if the observer already exists, so repeated calls never attach a second
     * observer. Each callback posts its work with BackgroundExecutor.postLocation, the same
     * executor that runs the queries, so index and lookup changes do not run on the caller's
     * thread.
     */
    private void createObserver() {
        if (sourceObserver != null) {
            return;
        }

        sourceObserver = new MPLocationsObserver() {
            @Override
            public final void onLocationsUpdated(List<MPLocation> locs, MPLocationSource source) {
                if (locs == null || terminated.get()) {
                    return;
                }

                // The list is copied before posting, so the queued task does not see later changes
                // the source makes to its own list.
                final List<MPLocation> updatedLocations = new ArrayList<>(locs);
                // The same copy is passed as both arguments: one list is iterated for indexing and
                // the other is stored and forwarded.
                BackgroundExecutor.postLocation(() -> handleUpdated(updatedLocations, updatedLocations, source));
            }

            @Override
            public final void onLocationsDeleted(List<MPLocation> locs, MPLocationSource source) {
                if (locs == null || terminated.get()) {
                    return;
                }

                final List<MPLocation> deletedLocations = new ArrayList<>(locs);
                BackgroundExecutor.postLocation(() -> handleDeleted(deletedLocations, source));
            }

            @Override
            public final void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source) {
                // The status argument is ignored; the handler recomputes the combined status from
                // every source's current status.
                BackgroundExecutor.postLocation(() -> handleStatusChanged());
            }

            // Re-indexes moved or new locations and publishes the new tree. It then runs
            // addLocations, converts each location with toMILocation and notifies every registered
            // observer. addLocations runs before conversion, so new locations already carry their
            // data id and source id when they are converted.
            private void handleUpdated(List<MPLocation> locs, final List<MPLocation> updatedLocations, final MPLocationSource source) {
                final ArrayList<MILocation> miLocations;
                // Local working copy of the immutable tree; readers keep using spatialIndex until
                // the assignment after the loop.
                RTree<MPLocation, Geometry> index = spatialIndex;

                for (Iterator<MPLocation> iterator = locs.iterator(); iterator.hasNext(); ) {
                    MPLocation updatedLocation = iterator.next();
                    MPLatLng latLng;
                    Rectangle boundingBox;

                    // A location is re-indexed only when it is new or its position changed
                    // exactly, by double equality, since it was last indexed. This keeps repeated
                    // updates with the same position from touching the index. A moved location
                    // leaves its old shape first.
                    if ((!lastPositions.containsKey(updatedLocation)) ||
                            ((latLng = lastPositions.get(updatedLocation)).getLat() != updatedLocation.getPosition().getLat()) ||
                            (latLng.getLng() != updatedLocation.getPosition().getLng())) {
                        // A brand-new location has no entry here, so nothing is deleted for it.
                        if (lastShapes.containsKey(updatedLocation)) {
                            index = index.delete(updatedLocation, lastShapes.get(updatedLocation));
                        }

                        // Polygons are indexed by their coordinate-bounds rectangle, everything
                        // else as a point. Geometries takes longitude before latitude (x, y).
                        if (updatedLocation.getGeometry() instanceof MPPolygonGeometry) {
                            MICoordinateBounds bounds = ((MPPolygonGeometry) updatedLocation.getGeometry()).getCoordinateBounds();
                            // Example: southwest (lat 55.0, lng 12.0) and northeast (lat 55.1, lng
                            // 12.2) give rectangle(12.0, 55.0, 12.2, 55.1).
                            boundingBox = Geometries.rectangle(bounds.getSouthwest().getLng(),
                                    bounds.getSouthwest().getLat(),
                                    bounds.getNortheast().getLng(),
                                    bounds.getNortheast().getLat());

                            // A new MPLatLng is built from the current position, and the check
                            // above compares the location's later positions against it.
                            lastPositions.put(updatedLocation, new MPLatLng(updatedLocation.getPosition().getLatLng()));
                            lastShapes.put(updatedLocation, boundingBox);
                            index = index.add(updatedLocation, boundingBox);

                        } else {
                            lastPositions.put(updatedLocation, new MPLatLng(updatedLocation.getPosition().getLatLng()));
                            // Example: latitude 55.67 and longitude 12.57 give point(12.57,
                            // 55.67).
                            lastShapes.put(updatedLocation, Geometries.point(updatedLocation.getPosition().getLng(), updatedLocation.getPosition().getLat()));
                            // The Geometry instance stored in lastShapes is the one added, so a
                            // later delete with lastShapes.get matches this entry.
                            index = index.add(updatedLocation, lastShapes.get(updatedLocation));
                        }
                    }
                }

                // Published once, after all changes, so no reader sees a half-updated tree.
                spatialIndex = index;

                addLocations(updatedLocations, source);

                // Removing before adding keeps one entry for each equal MILocation: the last
                // converted one, at the end. Example: converting [A, B, A2], where A2 equals A,
                // yields [B, A2].
                miLocations = new ArrayList<>(updatedLocations.size());
                for (MPLocation loc : updatedLocations) {
                    MILocation obj = loc.toMILocation(LocationRepository.this);
                    miLocations.remove(obj);
                    miLocations.add(obj);
                }
                for (final MILocationsObserver observer : (ArrayList<MILocationsObserver>) observers) {
                    // Observers receive the aggregate locationSource, not the source that reported
                    // the change.
                    observer.onLocationsUpdated(miLocations, locationSource);
                }
            }

            // The shape to delete is rebuilt from the location's current geometry rather than read
            // from lastShapes. A polygon whose geometry has a null position is skipped here:
            // neither the index nor lastPositions or lastShapes changes for it, but
            // removeLocations and the observer notice still cover it.
            private void handleDeleted(List<MPLocation> locs, MPLocationSource source) {
                RTree<MPLocation, Geometry> index = spatialIndex;
                for (MPLocation updatedLocation : locs) {

                    if (updatedLocation.getGeometry() instanceof MPPolygonGeometry) {
                        if (((MPPolygonGeometry) updatedLocation.getGeometry()).getPosition() != null) {
                            MICoordinateBounds bounds = ((MPPolygonGeometry) updatedLocation.getGeometry()).getCoordinateBounds();
                            Rectangle boundingBox = Geometries.rectangle(bounds.getSouthwest().getLng(),
                                    bounds.getSouthwest().getLat(),
                                    bounds.getNortheast().getLng(),
                                    bounds.getNortheast().getLat());

                            lastPositions.remove(updatedLocation);
                            lastShapes.remove(updatedLocation);
                            index = index.delete(updatedLocation, boundingBox);
                        }
                    } else {
                        lastPositions.remove(updatedLocation);
                        lastShapes.remove(updatedLocation);
                        index = index.delete(updatedLocation,
                                Geometries.point(updatedLocation.getPosition().getLng(), updatedLocation.getPosition().getLat())
                        );
                    }
                }

                spatialIndex = index;

                removeLocations(locs);

                // Observers are told numeric data ids. These are read from the locations
                // themselves, which removeLocations leaves unchanged.
                final ArrayList<Integer> deletedLocations = new ArrayList<>(locs.size());
                for (MPLocation loc : locs) {
                    deletedLocations.add(loc.getDataId());
                }
                for (final MILocationsObserver observer : (ArrayList<MILocationsObserver>) observers) {
                    observer.onLocationsDeleted(deletedLocations, locationSource);
                }
            }

            // Combines the source statuses: all UNAVAILABLE, all INITIALISING or all
            // NOT_INITIALIZED carry over; otherwise any INITIALISING wins; then no available
            // source gives UNAVAILABLE; otherwise AVAILABLE. Example: AVAILABLE, UNAVAILABLE and
            // NOT_INITIALIZED give available 1, hence AVAILABLE. An empty list matches the first
            // test (0 == 0) and gives UNAVAILABLE.
            private void handleStatusChanged() {
                if (sources == null) {
                    setStatus(MPLocationSourceStatus.NOT_INITIALIZED);
                    return;
                }

                int sources_size = sources.size();
                int not_initialized = 0;
                int initialising = 0;
                int unavailable = 0;
                int available = 0;

                for (MPLocationSource source : sources) {
                    switch (source.getStatus()) {
                        case UNAVAILABLE:
                            unavailable++;
                            break;
                        case INITIALISING:
                            initialising++;
                            break;
                        case NOT_INITIALIZED:
                            not_initialized++;
                            break;
                        // AVAILABLE and any status not named above are counted as available.
                        default:
                            available++;
                            break;
                    }
                }

                if (unavailable == sources_size) {
                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                } else if (initialising == sources_size) {
                    setStatus(MPLocationSourceStatus.INITIALISING);
                } else if (not_initialized == sources_size) {
                    setStatus(MPLocationSourceStatus.NOT_INITIALIZED);
                } else if (initialising > 0) {
                    setStatus(MPLocationSourceStatus.INITIALISING);
                } else if (available == 0) {
                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                } else {
                    setStatus(MPLocationSourceStatus.AVAILABLE);
                }
            }

        };
    }

    /**
     * The aggregate source reports source id 0. Its observer registration removes before adding,
     * so registering one observer twice leaves one entry.
     */
    private void createLocationSource() {
        sourceStatus = MPLocationSourceStatus.NOT_INITIALIZED;
        locationSource = new MILocationSource() {
            @Override
            public int sourceId() {
                return 0;
            }

            @Override
            public void addLocationsObserver(MILocationsObserver locationsObserver) {
                if (locationsObserver != null) {
                    observers.remove(locationsObserver);
                    observers.add(locationsObserver);
                }
            }

            @Override
            public void removeLocationsObserver(MILocationsObserver locationsObserver) {
                if (locationsObserver != null) {
                    observers.remove(locationsObserver);
                }
            }

            @Override
            public MILocationSourceStatus status() {
                // Any status other than the three named cases maps to UNAVAILABLE.
                switch (sourceStatus) {
                    case AVAILABLE:
                        return MILocationSourceStatus.AVAILABLE;

                    case INITIALISING:
                        return MILocationSourceStatus.INITIALISING;

                    case NOT_INITIALIZED:
                        return MILocationSourceStatus.NOT_INITIALIZED;

                    default:
                        return MILocationSourceStatus.UNAVAILABLE;
                }
            }

            @Override
            public ArrayList<MILocation> getLocations() {
                // While QuadaRix is not running, an empty list is returned and no source is
                // touched.
                if (!QuadaRix.isRunning()) {
                    return new ArrayList<>(512);
                }

                // The first pass only sums sizes to presize the result, falling back to 512 when
                // the sum is 0. Each source's getLocations is therefore called twice.
                int estimatedCapacity = 0;
                for (MPLocationSource source : sources) {
                    estimatedCapacity += source.getLocations().size();
                }

                ArrayList<MILocation> allMILocs = new ArrayList<>(estimatedCapacity > 0 ? estimatedCapacity : 512);
                for (MPLocationSource source : sources) {
                    List<MPLocation> locations = source.getLocations();
                    // addLocations runs here too, so every location handed to the native service
                    // has a data id, and is in the lookups that queryLocations resolves through.
                    addLocations(locations, source);
                    for (MPLocation loc : locations) {
                        allMILocs.add(loc.toMILocation(LocationRepository.this));
                    }
                }
                return allMILocs;
            }
        };
    }

    /**
     * If the native library failed to load, the constructor returns early and leaves
     * locationService, locationSource, sourceObserver and sourceStatus null.
     */
    LocationRepository() {
        if (!NativeLibLoader.isLibraryLoaded()) {
            return;
        }

        locationService = MILocationService.create();
        createLocationSource();
        createObserver();
    }

    /**
     * Only stores the value; nothing is notified of the change.
     */
    private void setStatus(final MPLocationSourceStatus newStatus) {
        if (newStatus != this.sourceStatus) {
            this.sourceStatus = newStatus;
        }
    }


    /**
     * The flag is set first, so queued observer callbacks and query runners that check it stop.
     * Each source is terminated, then the list is cleared and set to null. The live source is
     * terminated at most once, by either branch.
     */
    final void terminate() {
        terminated.set(true);
        if (sources != null) {
            for (MPLocationSource source : sources) {
                source.terminate();
                // The live source is terminated once when a QuadaRix source is present. The
                // check below covers the case without one.
                if (source instanceof MPQuadaRixLocationSource && liveLocationSource != null) {
                    liveLocationSource.terminate();
                    liveLocationSource = null;
                }
            }
            sources.clear();
            sources = null;
        }
        if (liveLocationSource != null) {
            liveLocationSource.terminate();
            liveLocationSource = null;
        }

    }

    /**
     * Returns the SparseArray position of the last matching name, compared case-insensitively, or
     * -1 for null or no match. buildGroups uses keys 0, 1, 2 and so on in order, so the position
     * equals the group index. Example: groups [venue "A", building "B1", category "c"] and input
     * "b1" give 1.
     */
    final int indexOfGroup(final String groupName) {

        if (groupName == null) {
            return -1;
        }

        String groupNameLower = groupName.toLowerCase(Locale.ROOT);

        for (int i = groupNames.size() - 1; i >= 0; i--) {
            final String s = groupNames.valueAt(i);
            if (s != null && s.equalsIgnoreCase(groupNameLower))
                return i;
        }

        return -1;
    }

    /**
     * Returns the first key whose stored name equals the lower-cased input exactly, or -1. A
     * stored name with upper-case letters therefore never matches. The loop reads by key, which
     * equals the position because setPoiTypes uses keys 0 to n-1.
     */
    final int indexOfPoiType(final String type) {
        if (type == null) {
            return -1;
        }

        final String lowerType = type.toLowerCase(Locale.ROOT);

        for (int i = 0; i < poiTypeNames.size(); i++) {
            String s = poiTypeNames.get(i);
            if (s != null && s.equals(lowerType))
                return i;
        }

        return -1;
    }

    /**
     * Replaces all names; each type's list position becomes its key.
     */
    final void setPoiTypes(final List<MPPOIType> poiTypes) {
        poiTypeNames.clear();
        for (int i = 0; i < poiTypes.size(); i++) {
            poiTypeNames.put(i, poiTypes.get(i).getName());
        }
    }

    /**
     * Registers each location in the lookups. put returns null only the first time a location id
     * is seen, and only then does the location get a fresh data id and the source's id. A repeated
     * id replaces the stored object but keeps whatever data id and source id the new object
     * already carries.
     */
    private void addLocations(List<MPLocation> locs, MPLocationSource source) {
        final int locationSourceId = source.getSourceId();
        final int locationCount = locs.size();

        for (int i = 0; i < locationCount; i++) {
            final MPLocation loc = locs.get(i);
            if (locationsById.put(loc.getLocationId(), loc) == null) {
                int dataId;
                // Shared counter, wrapped around before it would overflow
                synchronized (FormatUtils.class) {
                    // The counter is a static shared with other code, so it is read and advanced
                    // under the FormatUtils class lock. Ids start at 1; when the counter reaches
                    // Integer.MAX_VALUE it is reset to 0, and the next id is 1 again.
                    if (FormatUtils.lastDataId == Integer.MAX_VALUE) {
                        FormatUtils.lastDataId = 0;
                    }
                    dataId = ++FormatUtils.lastDataId;
                }
                loc.setDataId(dataId);
                loc.setSourceId(locationSourceId);
            }

            // Refreshed on every call, so the numeric id always points at the current location id.
            locationIdsByNumericId.put(loc.getDataId(), loc.getLocationId());
            final String externalId = loc.getExternalId();

            if (externalId != null) {
                // Several locations can share one external id; each adds its location id to the
                // same list, once.
                if (locationIdsByExternalId.containsKey(externalId)) {
                    if (!locationIdsByExternalId.get(externalId).contains(loc.getLocationId())) {
                        locationIdsByExternalId.get(externalId).add(loc.getLocationId());
                    }
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(loc.getLocationId());
                    locationIdsByExternalId.put(externalId, list);
                }
            }
        }

    }

    /**
     * Undoes addLocations for each location: it drops the location id and the data id from the
     * lookups and removes the id from the external id's list.
     */
    private void removeLocations(List<MPLocation> locs) {
        final int locationCount = locs.size();

        for (int i = 0; i < locationCount; i++) {
            final MPLocation loc = locs.get(i);
            locationsById.remove(loc.getLocationId());
            locationIdsByNumericId.remove(loc.getDataId());
            if (loc.getExternalId() != null && locationIdsByExternalId.containsKey(loc.getExternalId())) {
                // Only this location's id leaves the list; other locations sharing the external id
                // keep theirs.
                locationIdsByExternalId.get(loc.getExternalId()).remove(loc.getLocationId());
            }
        }
    }

    /**
     * Clears the id lookups, the group names and the result list, then each source's own cache.
     * The spatial index, lastPositions, lastShapes, the external-id map and groups are left as
     * they are.
     */
    final void clearCaches() {
        locationsById.clear();
        locationIdsByNumericId.clear();
        groupNames.clear();
        groupNameIndex.clear();
        locationsCache.clear();
        for (MPLocationSource source : sources) {
            source.clearCache();
        }
    }

    final MPLocationSourceStatus getStatus() {
        return sourceStatus;
    }

    /**
     * Created on first use with a weak reference to the QuadaRix context, then reused until
     * terminate.
     */
    final MPLocationSource getLiveLocationSource() {
        if (liveLocationSource == null) {
            liveLocationSource = new MPQuadaRixLiveLocationSource(new WeakReference<>(QuadaRix.getContext()));
        }

        return liveLocationSource;
    }

    /**
     * A null or empty id returns null without a lookup.
     */
    final MPLocation getLocationById(String locationId) {
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        return locationsById.get(locationId);
    }

    /**
     * Read-only view backed by the live list, so later changes made by setLocationSources show
     * through it.
     */
    final List<MPLocationSource> getSources() {
        return Collections.unmodifiableList(sources);
    }

    final boolean hasSources() {
        return !sources.isEmpty();
    }

    /**
     * Synchronized on the repository. It refills and returns the shared locationsCache, the same
     * list on every call.
     */
    final synchronized List<MPLocation> getLocations() {
        locationsCache.clear();
        for (MPLocationSource source : sources) {
            locationsCache.addAll(source.getLocations());
        }

        return locationsCache;
    }

    /**
     * Calls reset on every location of every registered source.
     */
    final void resetLocations(final String appToken) {
        for (MPLocationSource source : sources) {
            List<MPLocation> locations = source.getLocations();
            for (MPLocation loc : locations) {
                loc.reset();
            }
        }
    }


    /**
     * Raw-typed overload, used by runBatch to pass a list of result lists. The error argument is
     * always null.
     */
    private static void notifyLocationsReady(final LocationsReadyListener listener, final List locations) {
        listener.onLocationsReady(locations, null);
    }

    private static void notifyLocationsReady(final OnLocationsReadyListener listener, final List<MPLocation> locations) {
        listener.onLocationsReady(locations, null);
    }


    /**
     * Must run on the location thread. Group indices run consecutively from 0: venues first, then
     * buildings, then categories. Example: 2 venues, 1 building and 3 categories give 0 and 1,
     * then 2, then 3 to 5. The terminated flag is checked after each phase; if it is set, the
     * method returns without calling setGroups and the names stay partly filled. Null
     * administrative ids, aliases or category values throw QuadaRixException.
     */
    final void buildGroups(List<MPVenue> venues, List<MPBuilding> buildings, List<MPCategory> categories) {
        DeveloperChecks.checkLocationThread();
        if (terminated.get()) {
            return;
        }

        final int venuesSize = venues.size();
        final int buildingsSize = buildings.size();
        final int categoriesSize = categories.size();
        final int arraySize = venuesSize + buildingsSize + categoriesSize;
        final int venuesAndBuildingsSize = venuesSize + buildingsSize;

        if (groupNames == null) {
            groupNames = new SparseArray<>(arraySize);
            groupNameIndex = new SparseArray<>(venuesAndBuildingsSize);
        } else {
            groupNames.clear();
            groupNameIndex.clear();
        }

        // Only the first call allocates; later calls clear and refill the same list.
        if (groups == null) {
            groups = new ArrayList<>(arraySize);
        } else {
            groups.clear();
        }

        String missingKey = QuadaRix.apiKeyMissingMessage;
        int index = 0;

        String currentLanguage = LanguageManager.getInstance().getCurrentLanguage();
        if (currentLanguage == null) {
            throw new QuadaRixException("Current language is null, when it shouldn't be! Please report this issue to MapsPeople");
        }

        for (MPVenue venue : venues) {
            String venueAdmId = venue.getAdministrativeId();
            if (venueAdmId == null) {
                throw new QuadaRixException("Venue name is null, when it shouldn't be! Please report this issue to MapsPeople");
            }

            groupNames.put(index, venueAdmId);
            groupNameIndex.put(index, venueAdmId);

            venue.groupIndex = index++;
            String[] venueAliases = venue.getVenueInfo().getAliases();
            ArrayList<String> aliases;
            if (venueAliases != null) {
                int venueAliasesSize = venueAliases.length;
                aliases = new ArrayList<>(venueAliasesSize);
                // Aliases are copied in reverse order. Example: ["a", "b", "c"] becomes [c, b, a].
                for (int j = venueAliasesSize - 1; j >= 0; j--) {
                    String alias = venueAliases[j];
                    if (alias == null) {
                        throw new QuadaRixException("Venue alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliases.add(alias);
                }
            } else {
                aliases = new ArrayList<>(0);
            }
            final ArrayList<MITextProperty> names = new ArrayList<>(1);
            // The group's only name is the administrative id, tagged with the current language.
            names.add(new MITextProperty(currentLanguage, "name", venueAdmId));

            final EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(
                    venue.groupIndex,
                    aliases,
                    names,
                    status
            );
            groups.add(group);
        }
        if (terminated.get()) {
            return;
        }

        for (MPBuilding building : buildings) {
            String[] buildingAliases = building.getAliases();
            ArrayList<String> aliases;
            if (buildingAliases != null) {
                int buildingAliasesSize = buildingAliases.length;
                aliases = new ArrayList<>(buildingAliasesSize);
                for (int k = buildingAliasesSize - 1; k >= 0; k--) {
                    String alias = buildingAliases[k];
                    if (alias == null) {
                        throw new QuadaRixException("Building alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliases.add(alias);
                }
            } else {
                aliases = new ArrayList<>(0);
            }

            String administrativeId = building.getAdministrativeId();
            if (administrativeId == null) {
                throw new QuadaRixException("Building admin id is null, when it shouldn't be! Please report this issue to MapsPeople");
            }

            groupNames.put(index, administrativeId);
            groupNameIndex.put(index, administrativeId);

            building.groupIndex = index++;
            final ArrayList<MITextProperty> names = new ArrayList<>();
            names.add(new MITextProperty(currentLanguage, "name", administrativeId));

            final EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(
                    building.groupIndex,
                    aliases,
                    names,
                    status
            );
            groups.add(group);
        }
        if (terminated.get()) {
            return;
        }

        for (MPCategory category : categories) {
            String key = category.getKey();
            String value = category.getValue();
            if (value == null) {
                throw new QuadaRixException("Category value is null, when it shouldn't be! Please report this issue to MapsPeople");
            }

            // A category is looked up by its key in groupNames, but its MIGroup shows the value as
            // its name and has no aliases. The key is not null-checked.
            groupNames.put(index, key);
            category.groupIndex = index++;
            final ArrayList<MITextProperty> names = new ArrayList<>();
            names.add(new MITextProperty(currentLanguage, "name", value));
            final EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(
                    category.groupIndex,
                    new ArrayList<>(0),
                    names,
                    status
            );
            groups.add(group);
        }
        if (terminated.get()) {
            return;
        }

        // Reached only if termination did not happen during any phase.
        this.locationService.setGroups(groups);
    }


    // region Handling MPLocationSources
    final void setLocationSources(List<MPLocationSource> sources, MPLocationsObserver obs, OnResultReadyListener listener) {
        // Snapshot of the old list, used below to find dropped sources and to tell a first call
        // (empty snapshot) from a later one.
        final ArrayList<MPLocationSource> previousSources = new ArrayList<>(this.sources);
        // Both obs and the repository's observer are detached from the previous sources before the
        // list is cleared.
        if (!(this.sources.isEmpty())) {
            for (MPLocationSource source : this.sources) {
                source.removeLocationsObserver(obs);
                source.removeLocationsObserver(sourceObserver);
            }
            this.sources.clear();
        }

        // Duplicates in the input are dropped. A null or empty input falls back to the live source
        // alone.
        if ((sources != null) && (sources.size() > 0)) {
            for (MPLocationSource source : sources) {
                if (!(this.sources.contains(source))) {
                    this.sources.add(source);
                }
            }
        } else {
            final MPLocationSource source = getLiveLocationSource();
            // Removing before adding keeps a single entry.
            this.sources.remove(source);
            this.sources.add(source);
        }

        // The locations of a dropped source leave the store and the spatial index.
        for (MPLocationSource source : previousSources) {
            if (!this.sources.contains(source)) {
                // Calling the observer directly routes the deletion through the normal path: it is
                // posted to the location executor, unless the repository is terminated.
                sourceObserver.onLocationsDeleted(source.getLocations(), source);
            }
        }

        // Removing before adding leaves exactly one registration of each observer on each source,
        // even for a source that was already registered.
        for (MPLocationSource source : this.sources) {
            source.removeLocationsObserver(obs);
            source.addLocationsObserver(obs);
            source.removeLocationsObserver(sourceObserver);
            source.addLocationsObserver(sourceObserver);
        }
        // Only the aggregate source is registered with the native service, wrapped in a
        // one-element list.
        ArrayList<MILocationSource> tmpSourceList = new ArrayList<>(Collections.singletonList(locationSource));
        locationService.registerLocationSources(tmpSourceList);
        // Live data is passed as disabled here, so the source is not loaded again. Without a
        // QuadaRix source the listener is told at once. With one, obs tells the first call's
        // listener its final status; a later call's listener is told below, once the locations
        // the source hands the repository's observer are in, or at its next final status.
        initSources(false, listener);
        // If several QuadaRix sources are present, the last one is used.
        MPQuadaRixLocationSource quadaRixSource = null;
        for (MPLocationSource source : this.sources) {
            if (source instanceof MPQuadaRixLocationSource) {
                quadaRixSource = (MPQuadaRixLocationSource) source;
            }
        }
        // On a later call, AVAILABLE success is posted to the location executor, while UNAVAILABLE
        // is reported synchronously on the calling thread. Any other status installs the status
        // hook instead.
        if (quadaRixSource != null && !previousSources.isEmpty()) {
            if (quadaRixSource.getStatus() == MPLocationSourceStatus.AVAILABLE) {
                BackgroundExecutor.postLocation(() -> listener.onResultReady(null));
            } else if (quadaRixSource.getStatus() == MPLocationSourceStatus.UNAVAILABLE) {
                listener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
            } else {
                final MPQuadaRixLocationSource finalSource = quadaRixSource;
                quadaRixSource.setInternalOnStatusChangeListener((MPLocationSourceStatus status, int errCode) -> onQuadaRixSourceStatus(finalSource, listener, status, errCode));
            }
        }
    }

    /**
     * On AVAILABLE, the source's locations enter the lookups before success is reported, and the
     * hook is then removed. On UNAVAILABLE, the error is reported and the hook is removed. Any
     * other status is ignored and the hook stays installed for the next change.
     */
    private void onQuadaRixSourceStatus(MPQuadaRixLocationSource quadaRixSource, OnResultReadyListener listener, MPLocationSourceStatus status, final int errorCode) {
        if (status == MPLocationSourceStatus.AVAILABLE) {
            List<MPLocation> sourceLocations = quadaRixSource.getLocations();
            addLocations(sourceLocations, quadaRixSource);
            listener.onResultReady(null);
            quadaRixSource.setInternalOnStatusChangeListener(null);
        } else if (status == MPLocationSourceStatus.UNAVAILABLE) {
            listener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
            quadaRixSource.setInternalOnStatusChangeListener(null);
        }
    }

    /**
     * With no sources, the method returns without ever calling the listener.
     */
    final void initSources(boolean isLiveDataEnabled, OnResultReadyListener listener) {
        if (sources.isEmpty()) {
            return;
        }

        MPQuadaRixLocationSource quadaRixSource = null;
        // If several QuadaRix sources are registered, the last one is used.
        for (MPLocationSource source : sources) {
            if (source instanceof MPQuadaRixLocationSource) {
                quadaRixSource = (MPQuadaRixLocationSource) source;
            }
        }

        if (isLiveDataEnabled && quadaRixSource != null) {
            boolean ignoreHook = false;
            switch (quadaRixSource.getStatus()) {
                case AVAILABLE:
                    // reloadAndReport reports to the listener itself, so no hook is installed.
                    quadaRixSource.reloadAndReport(listener);
                    ignoreHook = true;
                    break;

                case UNAVAILABLE:
                    // The error is reported now, and the hook below is still installed, so a later
                    // AVAILABLE or UNAVAILABLE reports to the same listener again.
                    listener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                    break;

                default:
                    break;
            }

            // Wait for the source to become available (or fail) before reporting
            if (!ignoreHook) {
                MPQuadaRixLocationSource finalSource = quadaRixSource;
                quadaRixSource.setInternalOnStatusChangeListener((MPLocationSourceStatus status, int errCode) -> onQuadaRixSourceStatus(finalSource, listener, status, errCode));
            }
        }

        // Without a QuadaRix source, success is reported immediately. With a QuadaRix source
        // but live data disabled, nothing is reported here (setLocationSources reports it).
        if (quadaRixSource == null) {
            listener.onResultReady(null);
        }

    }

    /**
     * Must run on the location thread. The native service returns numeric data ids in its own
     * order. An id with no mapping is skipped silently, and a mapped id whose location is gone
     * from the store is logged and skipped.
     */
    final List<MPLocation> queryLocations(MPQuery query, MPFilter filter) {
        DeveloperChecks.checkLocationThread();

        final HashMap<String, MPLocation> myLocationsById = locationsById;
        final SparseArray<String> myLocationIdsByNumericId = locationIdsByNumericId;

        ArrayList<Integer> locationsFromNative = locationService.getLocations(query.miQuery, filter.miFilter);
        ArrayList<MPLocation> locations = new ArrayList<>(locationsFromNative.size());

        for (Integer numericId : locationsFromNative) {
            String id = myLocationIdsByNumericId.get(numericId);

            if (id == null) {
                continue;
            }

            MPLocation loc = myLocationsById.get(id);
            if (loc != null) {
                locations.add(loc);
            } else {
                MPDebugLog.LogE("e2", "SHOULDN'T REFER TO LOCATION ID " + id + " THAT ARE NOT IN STORE");
            }
        }
        return locations;
    }

    /**
     * Results follow the order of the input, then each list's order. An id that is no longer in
     * locationsById adds a null element.
     */
    final List<MPLocation> getLocationsByExternalIds(List<String> externalIds) {
        List<MPLocation> locations = new ArrayList<>();
        for (String externalId : externalIds) {
            if (locationIdsByExternalId.containsKey(externalId)) {
                List<String> locationIds = locationIdsByExternalId.get(externalId);
                if (locationIds != null) {
                    for (String locationId : locationIds) {
                        locations.add(getLocationById(locationId));
                    }
                }
            }
        }
        return locations;
    }

    /**
     * Whether the caller is on the main thread is read before posting, because inside the posted
     * task the check would see the executor thread.
     */
    final void queryFiltered(final List<MPFilter> filters, final LocationsReadyListener listener) {
        final boolean invokeOnMain = BackgroundExecutor.isMainThread();
        BackgroundExecutor.postLocation(() -> runBatch(listener, filters, invokeOnMain));
    }

    /**
     * Runs every filter with one empty query and collects one result list per filter, in order. If
     * termination happens mid-batch, nothing is delivered. A main-thread caller is answered
     * through postMainLooper, any other through postMain; both pass the list of lists with a null
     * error.
     */
    private void runBatch(LocationsReadyListener listener, List filters, boolean invokeOnMain) {
        if (listener == null) {
            return;
        }
        final List<List<MPLocation>> results = new ArrayList<>();
        final MPQuery emptyQuery = new MPQuery.Builder().build();
        for (final MPFilter filter : (List<MPFilter>) filters) {
            if (terminated.get()) {
                return;
            }
            results.add(queryLocations(emptyQuery, filter));
        }
        if (invokeOnMain) {
            BackgroundExecutor.postMainLooper(() -> deliverLocations(listener, results));
        } else {
            BackgroundExecutor.postMain(() -> notifyLocationsReady(listener, results));
        }
    }

    private static void deliverLocations(LocationsReadyListener listener, List results) {
        listener.onLocationsReady(results, null);
    }

    /**
     * A null query or filter is replaced by a default instance before posting.
     */
    final void queryLocationsAsync(MPQuery q, MPFilter filter, OnLocationsReadyListener listener) {
        final boolean invokeOnMain = BackgroundExecutor.isMainThread();
        final MPQuery safeQuery = q == null ? new MPQuery() : q;
        final MPFilter safeFilter = filter == null ? new MPFilter() : filter;
        BackgroundExecutor.postLocation(() -> deliverQuery(listener, safeQuery, safeFilter, invokeOnMain));
    }

    /**
     * The terminated flag is checked after the query, so a result computed during termination is
     * dropped rather than delivered.
     */
    private void deliverQuery(OnLocationsReadyListener listener, MPQuery safeQuery, MPFilter safeFilter, boolean invokeOnMain) {
        if (listener == null) {
            return;
        }
        final List<MPLocation> locations = queryLocations(safeQuery, safeFilter);
        if (terminated.get()) {
            return;
        }
        if (invokeOnMain) {
            BackgroundExecutor.postMainLooper(() -> deliverLocations(listener, locations));
        } else {
            BackgroundExecutor.postMain(() -> notifyLocationsReady(listener, locations));
        }
    }

    private static void deliverLocations(OnLocationsReadyListener listener, List<MPLocation> locations) {
        listener.onLocationsReady(locations, null);
    }
    // endregion

    // region Location Utils

    /**
     * Get locations within the specific map extend
     *
     * @param extend Bounds of the map extend
     * @return locations whose shapes intersect the bounds
     */
    final List<MPLocation> getLocationsInBounds(Rectangle extend) {
        List<MPLocation> filtered = new ArrayList<>(100);

        // containmentCost gives 0 to intersecting shapes and Double.MAX_VALUE to all others, so
        // only entries within the 0.1 limit, the intersecting ones, are collected.
        spatialIndex.search(extend, 0.1, LocationRepository::containmentCost)
                .forEach((Entry<MPLocation, Geometry> item) -> LocationRepository.collectValue(filtered, item));

        return filtered;
    }

    /**
     * Cost function for the search above: 0 when the location's indexed shape intersects the
     * bounds, otherwise Double.MAX_VALUE.
     */
    private static Double containmentCost(Geometry locationShape, Rectangle extend) {
        if (locationShape.intersects(extend)) {
            return 0.0;
        }

        return Double.MAX_VALUE;
    }

    private static void collectValue(List<MPLocation> filtered, Entry item) {
        filtered.add((MPLocation) item.value());
    }

    /**
     * Get locations within the specific map extend by floor index
     *
     * @param extend Bounds of the map extend
     * @param floorIndex Floor index the locations must be on
     * @return list of locations
     */
    final List<MPLocation> getLocationsOnFloor(MPMapExtend extend, int floorIndex) {
        // The map extent becomes a longitude-first rectangle, matching how the shapes were
        // indexed.
        Rectangle mapExtend = Geometries.rectangle(
                extend.toLatLngBounds().getSouthWest().getLng(),
                extend.toLatLngBounds().getSouthWest().getLat(),
                extend.toLatLngBounds().getNorthEast().getLng(),
                extend.toLatLngBounds().getNorthEast().getLat()
        );
        List<MPLocation> locations = getLocationsInBounds(mapExtend);

        // Removing in place and stepping i back keeps the next element from being skipped.
        // Example: floors [1, 2, 1] for floor 1 remove index 1; i returns to 1, which now holds
        // the last element, and it is kept.
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getFloorIndex() != floorIndex)
                locations.remove(i--);
        }

        return locations;
    }
    // endregion
}
