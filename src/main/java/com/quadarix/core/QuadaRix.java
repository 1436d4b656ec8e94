package com.quadarix.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPGeoCodeResult;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.livedata.LiveDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide entry point of the SDK. One instance holds the loaders, listeners and state, and
 * static methods reach it through getInstance(). A start goes like this: load() sets state 1 and
 * validates the key, startServices() sets 2, and the solution load sets 4. The sync then sets 6
 * and runs the nine loading steps and any retries. Location sources and display rules are set up
 * last, and the state becomes 7.
 */
public final class QuadaRix {

    static {
        // Runs once when the class is initialized, before any instance exists.
        NativeLibLoader.loadNativeLibrary();
    }

    /**
     * The app context
     */
    private WeakReference<Context> contextRef;

    private ConfigurationListener componentCallbacks;

    private HashMap<String, MPDataSet> dataSets;

    /**
     * QuadaRix API KEY
     */
    private static String apiKey;
    static String authToken;
    static final String apiKeyMissingMessage = "QuadaRix" + " Error: QuadaRix API Key hasn't been set!";

    /**
     * Errors collected by the loading steps of a synchronization.
     */
    static ArrayList<MIError> initErrors = new ArrayList<>();

    /**
     * Set when the dataset loading step has reported back.
     */
    private boolean dataSetReported;

    /**
     * Set once a sync has begun, so a dataset cache update does not start a second one.
     * Assignments here only ever set it to true.
     */
    private boolean contentSynced;
    /**
     * True from the start to the end of a language change. While it is set, synchronizeContent is
     * deferred through pendingResultListener.
     */
    boolean languageChanging;

    /**
     * At most one deferred sync is kept; a newer synchronizeContent call during a language change
     * replaces it.
     */
    OnResultReadyListener pendingResultListener;

    /**
     * Indicates that we have called QuadaRix.destroy() and we are waiting that instance to come to a complete stop
     */
    private static boolean destroying = false;

    /*
     * the currently active location source manager that has list of
     * locations for the provider that is active.
     */
    private LocationRepository locationService = new LocationRepository();

    /**
     * Bit flags. 1 and 2 record the kinds of location sources set, 128 whether a position provider
     * is set, 512 is set when termination starts, and 64 is cleared when a sync continues.
     */
    private final FlagSet statusFlags = new FlagSet();
    /**
     * Ready listeners are one-shot: a notification with clear=true drops them all. Iteration and
     * changes both happen under this list's own lock.
     */
    private static final List<OnQuadaRixReadyListener> readyListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * A load() requested while destroy() is running is kept here and run when destroy() finishes.
     */
    private static Runnable pendingLoad = null;
    /**
     * Runs once on the next transition into state 7, then is cleared.
     */
    private static OnQuadaRixReadyListener pendingReadyCallback;
    private final OnLanguageChangingListener languageChangingListener;

    private ArrayList<StatusListener> locationListeners;
    /*
     * Listeners
     */
    private ArrayList<MPLocationSourceOnStatusChangedListener> statusChangedListeners;

    /**
     * Static, so transitions are serialized across instances, including one created after
     * destroy().
     */
    private static final Object stateLock = new Object();
    /**
     * Volatile, so reads outside stateLock see the latest value. Values -1 and 0 through 7 are
     * used.
     */
    private volatile int state = 0;

    private final OnLanguageChangedListener languageChangeListener;

    /**
     * Volatile for the double-checked creation in getInstance(). terminate() and destroy() set it
     * back to null.
     */
    @SuppressLint("StaticFieldLeak")
    static volatile QuadaRix instance = null;

    private ArrayList<MapControl> mapControls;

    private MPImageProvider imageProvider;
    private ArrayList<OnSyncDataReadyListener> syncListeners;
    private ArrayList<OnPositionUpdateListener> positionListeners;
    ArrayList<QuadaRixStateListener> stateListeners;
    OnSyncDataReadyListener syncReadyListener;

    // Loaders
    private SolutionLoader solutionLoader;
    private AppConfigLoader appConfigLoader;
    private VenueCollectionCache venueLoader;
    private BuildingLoader buildingLoader;
    private FilterLoader categoryLoader;
    private UserRoleLoader userRoleLoader;
    private GraphLoader graphLoader;
    private DerivedGeometryLoader derivedGeometryLoader;
    private RouteLayerLoader directionsLoader;
    private MapDataSetLoader dataSetLoader;

    // Position provider
    private MPPositionProvider positionProvider;

    // Display rule provider
    private DisplayRuleRegistry displayRuleProvider;

    // Query
    MPQuery defaultQuery;

    MPDataSetCache dataSetCache;

    OnSyncDataReadyListener pendingSyncListener;

    MPLocationsObserver locationsObserver;

    private QuadaRixStateListener stateChangeListener;

    DisplayHelper displayHelper;

    /**
     * Holds the single state listener that setLocationSourcesAsync registers while it waits for
     * initialization. A later call replaces the reference.
     */
    static QuadaRixStateListener pendingStateListener;

    private QuadaRix() {
        final boolean fair = true;
        new ReentrantLock(fair);
        this.languageChanging = false;
        this.pendingResultListener = null;
        // Kept in fields so the same objects can later be found and removed from listener lists by
        // identity.
        this.languageChangingListener = (oldLanguage, newLanguage) -> onLanguageChanging(oldLanguage, newLanguage);
        this.languageChangeListener = (newLanguage, oldLanguage) -> onLanguageChanged(newLanguage, oldLanguage);
        this.stateChangeListener = (newState, oldState) -> onStateChangeNotified(newState, oldState);
    }

    private void onLanguageChanging(String oldLanguage, String newLanguage) {
        this.languageChanging = true;
    }

    /**
     * A sync requested during initialization resumes once the state reaches 4, using the listener
     * stored by syncWithListener.
     */
    private void onStateChangeNotified(int newState, int oldState) {
        if (newState == 4) {
            continueSynchronizeContent(newState, syncReadyListener);
        }
    }

    /**
     * Language has changed.
     */
    private void onLanguageChanged(String currentLanguage, String oldLanguage) {
        // Only a real change is logged; the first assignment, with a null old language, is not.
        if (oldLanguage != null && !oldLanguage.equals(currentLanguage)) {
            LogEventBuilder event = LogEventBuilder.create(LogDomain.CONFIGURATION, Event.LANGUAGE_CHANGED).putParameter("language", currentLanguage);
            LogManager.getInstance().addEntry(event);
        }

        // Let each MapControl know there is a language change on the fly
        if (mapControls != null) {
            int size = mapControls.size();
            for (int i = (size - 1); i >= 0; i--) {
                final MapControl mapControl = mapControls.get(i);
                if (mapControl != null) {
                    MPDebugLog.LogI("MapControl", "onQuadaRixLanguageChanged() - " + oldLanguage + " -> " + currentLanguage);
                }
            }
        }
        // The first language assignment stops here. Loaders keep the language they were created
        // with, and no caches are cleared.
        if (oldLanguage == null) {
            return;
        }
        if (locationService != null) {
            locationService.clearCaches();
        }
        if (solutionLoader != null) {
            solutionLoader.setLanguage(getLanguage());
        }
        if (appConfigLoader != null) {
            appConfigLoader.setLanguage(getLanguage());
        }
        if (venueLoader != null) {
            venueLoader.setLanguage(getLanguage());
        }
        if (buildingLoader != null) {
            buildingLoader.setLanguage(getLanguage());
        }
        if (categoryLoader != null) {
            categoryLoader.setLanguage(getLanguage());
        }
        if (graphLoader != null) {
            graphLoader.setLanguage(getLanguage());
        }
        if (directionsLoader != null) {
            directionsLoader.setLanguage(getLanguage());
        }
        if (userRoleLoader != null) {
            userRoleLoader.setLanguage(getLanguage());
        }

        // Memory caches are cleared after the loaders took the new language, so the next load uses
        // it.
        clearLoaders();

        // languageChanging was set when the change started. Clearing it before the deferred sync
        // runs lets syncWithListener go ahead instead of deferring again.
        languageChanging = false;
        if (pendingResultListener != null) {
            pendingResultListener.onResultReady(null);
        }
    }

    /**
     * Every step counts down exactly once, with or without an error, so the latch always reaches
     * zero. A failed step also notifies and clears the ready listeners right away, before the
     * other steps finish; the state stays, so the pass goes on to the retries.
     */
    private void onStepDone(CountDownLatch latch, MIError error, List<MIError> errors) {
        if (error != null) {
            notifyReadyListeners(error, true);
            errors.add(error);
        }
        latch.countDown();
    }

    private void onLoadStepDone(CountDownLatch latch, MIError error) {
        onStepDone(latch, error, initErrors);
    }

    /**
     * The logging config is applied only when the step succeeded and the config is in memory.
     */
    private void onAppConfigStep(CountDownLatch latch, MIError error) {
        onStepDone(latch, error, initErrors);
        if (error == null) {
            if (appConfigLoader != null) {
                MPAppConfig config = appConfigLoader.getFromMemory();
                if (config != null) {
                    LogManager.getInstance().setLoggingConfig(config.getLoggingConfig());
                }
            }
        }
    }

    /**
     * Runs when the dataset step reports, whether or not it failed. This step is not part of the
     * latch.
     */
    private void markDataSetReported(MIError error) {
        this.dataSetReported = true;
    }

    /**
     * Last link of the chain started in setupDisplayRules: display rule setup reports here, and the
     * sync finishes with all collected errors.
     */
    private void collectError(List<MIError> syncErrors, MIError error) {
        if (error != null) {
            syncErrors.add(error);
        }

        onInitComplete(syncErrors);
    }

    /**
     * Gets the QuadaRix-registered {@link Context}
     *
     * @return The application-level {@link Context}, to which QuadaRix is currently registered
     */
    static Context getAppContext() {
        // Returns null before load() stored a context, or once the context has been collected.
        // Calling it also creates the instance if none exists.
        WeakReference<Context> ref = getInstance().contextRef;
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    /**
     * Gets the QuadaRix-registered {@link Context}
     *
     * @return The application-level {@link Context}, to which QuadaRix is currently registered
     */
    static Context getContext() {
        WeakReference<Context> ref = getInstance().contextRef;
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    /**
     * Returns the QuadaRix instance, creating it on first use.
     *
     * @return instance of the {@link QuadaRix}
     */
    static QuadaRix getInstance() {
        // Double-checked creation; the volatile field makes the second read see a fully built
        // instance.
        if (instance == null) {
            synchronized (QuadaRix.class) {
                if (instance == null) { // double check
                    instance = new QuadaRix();
                }
            }
        }
        return instance;
    }

    /**
     * The instance, as getInstance() gives it.
     */
    static QuadaRix getData() {
        return getInstance();
    }

    final LocationRepository getLocationService() {
        return locationService;
    }

    final ConfigurationListener getComponentCallbacks() {
        return componentCallbacks;
    }

    final int getState() {
        return state;
    }

    /**
     * Set the newState to the {@link QuadaRix} state.
     *
     * @param newState The desired {@link QuadaRix} state.
     */
    private void setState(final int newState, MIError error) {
        transitionState(newState, error, true);
    }

    /**
     * Calls setState() based on the argument (boolean) flag value.
     */
    private void setStateFromFlag(boolean flag, MIError error) {
        // true maps to state 4, false to state 0.
        transitionState(flag ? 4 : 0, error, true);
    }

    /**
     * Sets the state and notifies the QuadaRix lifecycle observers on change.
     *
     * @param newState the desired QuadaRix state.
     */
    private void transitionState(final int newState, MIError error, boolean notify) {
        // The whole transition runs while the static stateLock is held, including state listeners,
        // the ready callback and the follow-on sync. A listener that waits on another thread
        // needing this lock will block forever. Setting the current state again does nothing, so
        // listeners never see a change to the same state.
        synchronized (stateLock) {
            final int oldState = state;
            if (oldState != newState) {
                state = newState;
                // Notify the QuadaRix lifecycle observers (MapControls, client code ...)
                if (notify) {
                    notifyStateListeners(newState, oldState);
                }
                // Entering state 7 logs SDK_LOADED, runs the one-shot pendingReadyCallback, then
                // notifies and clears all ready listeners with the same error.
                if (newState == 7) {
                    LogEventBuilder sdkLoaded = LogEventBuilder.create(LogDomain.APP_LIFE_TIME, Event.SDK_LOADED);
                    LogManager.getInstance().addEntry(sdkLoaded);
                    OnQuadaRixReadyListener readyCallback = pendingReadyCallback;
                    if (readyCallback != null) {
                        readyCallback.onQuadaRixReady(error);
                        pendingReadyCallback = null;
                    }
                    notifyReadyListeners(error, true);
                } else if (newState == 4 && !NetworkUtils.isOnline(null)
                        || newState == 4 && (getFirstMapControl() == null || getFirstMapControl().hasData())) {
                    continueSynchronizeContent(newState, null);
                }
            }
        }
    }

    final boolean addMapControl(final MapControl mapControl) {
        if (mapControls == null) {
            mapControls = new ArrayList<>();
        }
        return mapControls.add(mapControl);
    }

    /**
     * mapControls is set to null when it becomes empty, so a non-null list always has an element
     * at index 0.
     */
    final MapControl getFirstMapControl() {
        if (mapControls != null) {
            return mapControls.get(0);
        }
        return null;
    }

    final void unregisterMapControl(final MapControl mapControl) {
        if (mapControls == null) return;
        //
        mapControls.remove(mapControl);
        if (mapControls.isEmpty()) {
            // Keeps the rule that a non-null list is never empty.
            mapControls = null;
        }
    }

    /**
     * Clears and nullifies QuadaRix listener lists
     */
    private void clearListenerLists() {
        // Only the sync, location and position listener lists are cleared; state and status
        // listeners stay.
        if (syncListeners != null) {
            syncListeners.clear();
            syncListeners = null;
        }

        if (locationListeners != null) {
            locationListeners.clear();
            locationListeners = null;
        }

        if (positionListeners != null) {
            positionListeners.clear();
            positionListeners = null;
        }
    }

    /**
     * Removes the listener.
     *
     * @param listener The listener to remove.
     */
    final void removeLocationListener(final StatusListener listener) {
        if (locationListeners == null) return;
        //
        locationListeners.remove(listener);
        if (locationListeners.isEmpty()) {
            locationListeners = null;
        }
    }

    final void addLocationListener(final StatusListener listener) {
        if (locationListeners == null) {
            locationListeners = new ArrayList<>(2);
        }
        // Remove then add, so the listener is held once and moves to the end.
        locationListeners.remove(listener);
        locationListeners.add(listener);
    }

    /**
     * Notifies all the sync listeners and clears the list.
     *
     * @param error - if applicable, the error of the synchronization
     */
    private void notifySyncListeners(MIError error) {
        // Runs on the main thread through notifyInitErrors. Each listener is told once, then the
        // list is emptied for the next sync.
        final int len = syncListeners.size();
        for (int i = 0; i < len; i++) {
            final OnSyncDataReadyListener listener = syncListeners.get(i);
            if (listener != null) {
                listener.onSyncReady(error);
            }
        }
        syncListeners.clear();
    }

    final synchronized void addSyncListener(OnSyncDataReadyListener listener) {
        if (syncListeners == null) {
            syncListeners = new ArrayList<>(2);
        }
        syncListeners.remove(listener);
        syncListeners.add(listener);
    }

    final synchronized void removeSyncListener(OnSyncDataReadyListener listener) {
        if (syncListeners != null) {
            syncListeners.remove(listener);
        }
    }

    /**
     * Keeps the listener of a sync requested while one is running; it is told of success when the
     * running one has loaded its data.
     */
    final void setPendingSyncListener(OnSyncDataReadyListener listener) {
        pendingSyncListener = listener;
    }

    final synchronized void notifyInitErrors(final MIError error) {
        if (syncListeners != null) {
            // Posts only when listeners exist at this moment; listeners added later wait for the
            // next sync.
            BackgroundExecutor.postMain(() -> notifySyncListeners(error));
        }
    }

    /**
     * Called when all loading steps of a synchronization have reported back.
     * Retries the failed steps, if any, otherwise continues with the location setup.
     */
    final void onInitComplete(final List<MIError> errors, MPVenue venue) {
        // Stop processing data load results from the Loaders if
        // the callbacks happen after appTermination().
        if (this.isTerminating() || !isInitialized()) {
            return;
        }

        // Any failed step sends the whole pass to retryFailedSteps, as a new task, so passes that
        // keep failing do not deepen this thread's stack. Location setup, display rules and the
        // move to state 7 only follow a pass with no errors.
        if (!errors.isEmpty()) {
            BackgroundExecutor.execute(() -> retryFailedSteps(venue));
            return;
        }
        // A sync requested during initialization is reported as successful here on the main
        // thread, before location and display rule setup finish.
        if (pendingSyncListener != null) {
            BackgroundExecutor.postMain(this::notifyPendingSync);
        }
        // The errors list is empty at this point; setupDisplayRules copies it and adds any location
        // setup error.
        setupLocationService(err -> setupDisplayRules(errors, err));

        final MPVenueCollection venueCollection = getCurrentVenueCollection();
        final MPBuildingCollection buildingCollection = getBuildingCollection();
        MPCategoryCollection categoryCollection = null;

        if (!this.isTerminating() && categoryLoader != null) {
            categoryCollection = categoryLoader.getFromMemory();
        }

        // Location groups are built only when venues, buildings and categories are all in memory.
        // This runs on the location thread alongside the location source setup.
        if (venueCollection != null &&
                buildingCollection != null &&
                categoryCollection != null
                && locationService != null) {
            applyCollections(venueCollection.getVenueList(), buildingCollection.buildings, categoryCollection.getCategoryList());
        }
    }

    /**
     * One-shot: the listener is told success once and dropped.
     */
    private void notifyPendingSync() {
        pendingSyncListener.onSyncReady(null);
        pendingSyncListener = null;
    }

    private void onInitComplete(final List<MIError> errors) {
        // A destroyed instance's last sync step (the display rules) may end after destroy(): it
        // must not tell the ready listeners, which now wait for the next load's instance.
        if (isTerminating()) {
            return;
        }
        final MIError error;
        // All step errors are wrapped into one error with code 1000; an empty list means success.
        if (!errors.isEmpty()) {
            error = new MIError(MIError.DATALOADER_SYNC_MULTI, errors);
        } else {
            error = null;
        }

        // State listeners hear about state 7 before the MapControls refresh and before the sync
        // listeners, which are posted to the main thread.
        transitionState(7, error, true);

        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null) {
                    mapControl.refreshState();
                }
            }
        }

        if (LiveDataManager.isInitialized()) {
            LiveDataManager.getInstance().onApplicationStateChanged(true);
        }

        notifyInitErrors(error);
    }

    private void setupDisplayRules(List<MIError> errors, MIError error) {
        // A copy, so a location setup error added here leaves the caller's list unchanged.
        final ArrayList<MIError> syncErrors = new ArrayList<>(errors);
        if (error != null) {
            syncErrors.add(error);
        }
        // A fresh registry replaces the previous one on every sync, so references from
        // getDisplayRuleRef() can go stale.
        displayRuleProvider = new DisplayRuleRegistry();
        MPSolution solution = getSolution();
        if (solution != null) {
            displayRuleProvider.initialize(solution.getConfig().getMainDisplayRule(), err -> collectError(syncErrors, err));
        } else {
            // Without a solution no display rules can be set up; the sync finishes at once with
            // error 1035 added.
            syncErrors.add(new MIError(MIError.DATALOADER_SOLUTION_UNKNOWN_ERROR));
            onInitComplete(syncErrors);
        }
    }

    final void applyCollections(List<MPVenue> venuesCollection, List<MPBuilding> buildingsCollection, List<MPCategory> categoriesCollection) {
        BackgroundExecutor.postLocation(() -> buildLocationGroups(venuesCollection, buildingsCollection, categoriesCollection));
    }

    /**
     * Runs on the location thread. If termination already cleared the location service, the groups
     * are skipped with a warning.
     */
    private void buildLocationGroups(List<MPVenue> venuesCollection, List<MPBuilding> buildingsCollection, List<MPCategory> categoriesCollection) {
        if (locationService == null) {
            Log.w("MAPS:", "locationService is null");
        } else {
            locationService.buildGroups(venuesCollection, buildingsCollection, categoriesCollection);
        }
    }

    /**
     * Synchronized on the instance, the same monitor getLocations() uses.
     */
    final synchronized List<MPLocation> getLocationsSafe() {
        return locationService != null ? locationService.getLocations() : Collections.<MPLocation>emptyList();
    }

    /**
     * @param rect              The extend rectangle of the query
     * @param floorIndex        The floor index of the query
     * @return A list of locations overlapping the given rectangle
     */
    final List<MPLocation> getLocationsInExtend(MPMapExtend rect, int floorIndex) {
        // A missing location service throws in developer mode and gives an empty list otherwise.
        if (locationService == null) {
            if (MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationsOverlappingRect() - locationService hasn't been setup yet");
            } else {
                return new ArrayList<>(0);
            }
        }

        // Searchable status is ignored, so locations hidden from search are included.
        // reverseGeoCode uses this query.
        MPFilter filter = new MPFilter.Builder().setMapExtend(rect).setFloorIndex(floorIndex).setIgnoreLocationSearchableStatus(true).build();

        return locationService.queryLocations(defaultQuery, filter);
    }

    /**
     * Gets the current QuadaRix API key.
     *
     * @return the API key, or an empty string if none is set
     */
    static String getCurrentApiKeyOrEmpty() {
        // Ensures the instance exists. Unlike getAPIKey(), an unset key is not asserted.
        getInstance();
        final String key = apiKey;
        return (key == null) ? "" : key;
    }

    /**
     * Each listener is first removed from the provider now set, so it is never registered twice.
     * With false it is only removed.
     */
    private void updatePositionListeners(boolean isProvider) {
        if (positionProvider != null && positionListeners != null) {
            for (OnPositionUpdateListener listener : this.positionListeners) {
                positionProvider.removeOnPositionUpdateListener(listener);
                if (isProvider) {
                    positionProvider.addOnPositionUpdateListener(listener);
                }
            }
        }
    }

    final void addPositionListener(final OnPositionUpdateListener listener) {
        if (positionListeners == null) {
            positionListeners = new ArrayList<>();
        }
        positionListeners.remove(listener);//remove existing instance if exist
        positionListeners.add(listener);
        updatePositionListeners(true);
    }

    final void removePositionListener(final OnPositionUpdateListener listener) {
        if (positionListeners == null) return;
        //
        positionListeners.remove(listener);
        if (positionListeners.isEmpty()) {
            positionListeners = null;
        }

        if (positionProvider != null) {
            positionProvider.removeOnPositionUpdateListener(listener);
        }
    }

    /**
     * Loaders are created on first use with the API key and language current at that time. Later
     * language changes reach them through onLanguageChanged. Only the error is passed on; callers
     * read the loaded data from the loader's memory.
     */
    final void loadCategories(final OnResultReadyListener listener) {
        if (categoryLoader == null) {
            categoryLoader = new FilterLoader(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<MPCategoryCollection> callback = (categories, error) -> notifyCategoriesResult(listener, categories, error);
        categoryLoader.load(categoryLoader.url, callback);
    }

    private static void notifyCategoriesResult(OnResultReadyListener listener, MPCategoryCollection categories, MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_CATEGORIES_NETWORK_ERROR));
    }

    final void loadUserRoles(final OnResultReadyListener listener) {
        if (userRoleLoader == null) {
            userRoleLoader = new UserRoleLoader(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<MPUserRoleCollection> callback = (userRoleCollection, error) -> notifyUserRolesResult(listener, userRoleCollection, error);
        userRoleLoader.load(userRoleLoader.url, callback);
    }

    private static void notifyUserRolesResult(final OnResultReadyListener listener, MPUserRoleCollection userRoleCollection, MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_USER_ROLES_NETWORK_ERROR));
    }

    final void loadVenues(final OnResultReadyListener listener) {
        if (venueLoader == null) {
            venueLoader = new VenueCollectionCache(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<MPVenueCollection> callback = (venueCollection, error) -> notifyVenuesResult(listener, venueCollection, error);
        venueLoader.load(venueLoader.url, callback);
    }

    private static void notifyVenuesResult(OnResultReadyListener listener, MPVenueCollection venueCollection, MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_VENUES_NETWORK_ERROR));
    }

    /**
     * A loader reports a failed request as an HTTP error (8000 to 8002). A loading step reports it
     * as the step's own network error, by which retryFailedSteps knows which step to rerun.
     */
    private static MIError stepError(MIError error, int networkErrorCode) {
        if (error != null && error.code >= MIError.HTTP_UNHANDLED_CODE && error.code <= MIError.HTTP_CLIENT_ERROR_CODE) {
            return new MIError(networkErrorCode, error.status);
        }
        return error;
    }

    /**
     * Runs all loading steps once the solution has been loaded.
     */
    private void runLoadingSteps(MPVenue venue, MIError error) {
        if (error != null) {
            notifyReadyListeners(error, true);
            int status = error.status;
            if (status != 408) {
                transitionState(-1, new MIError(MIError.NETWORK_ERROR, status), true);
            } else {
                transitionState(4, null, true);
            }
            return;
        }
        LanguageManager.getInstance().applyPendingLanguage();
        // The latch counts the nine steps whose callbacks go through onAppConfigStep or
        // onLoadStepDone. loadDataSet below reports to markDataSetReported and is not counted.
        // Adding or removing a counted step means changing this number, or await() returns early
        // or never returns.
        final CountDownLatch latch = new CountDownLatch(9);

        loadAppConfig(err -> onAppConfigStep(latch, err));
        loadVenues(err -> onLoadStepDone(latch, err));
        loadBuildings(err -> onLoadStepDone(latch, err));
        loadCategories(err -> onLoadStepDone(latch, err));
        loadDerivedGeometry(err -> onLoadStepDone(latch, err));
        loadUserRoles(err -> onLoadStepDone(latch, err));
        loadGraphData(err -> onLoadStepDone(latch, err));
        loadDirectionsGraph(err -> onLoadStepDone(latch, err));
        loadDataSetIfReady(err -> onLoadStepDone(latch, err));
        loadDataSet(err -> markDataSetReported(err));

        try {
            // await() blocks this thread until all nine steps have reported, so no counted step
            // may deliver its callback on this same thread. An interrupt is swallowed and
            // processing goes on with the errors collected so far.
            latch.await();
        } catch (InterruptedException ignored) {}

        // initErrors is read after the latch, so it holds every error onStepDone added during this
        // pass.
        onInitComplete(initErrors, venue);
    }

    /**
     * Reruns the loading steps that failed during the last synchronization.
     */
    @SuppressLint("SwitchIntDef")
    final void retryFailedSteps(MPVenue venue) {
        // A pause before each retry pass, as the loaders make between 5xx retries, so a step that
        // keeps failing does not send its requests without a break.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {}
        if (this.isTerminating()) {
            return;
        }
        // The latch is sized to the number of errors from the last pass, one retry per recorded
        // error. The errors are copied and initErrors cleared first, because retries report
        // through onLoadStepDone, which appends new failures to initErrors for the onInitComplete
        // call below.
        CountDownLatch latch = new CountDownLatch(initErrors.size());
        ArrayList<MIError> errorsCopy = new ArrayList<>(initErrors);
        initErrors.clear();
        setNetworkOptions(new MPNetworkOptions.Builder().setConnectionTimeout(100000).setReadTimeout(100000).build());
        for (MIError errorCopy : errorsCopy) {
            switch (errorCopy.code) {
                case MIError.DATALOADER_APPCONFIG_NETWORK_ERROR:
                    // Unlike the first pass, a retried app config reports through onLoadStepDone,
                    // so the logging config is not reapplied here.
                    loadAppConfig(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_VENUES_NETWORK_ERROR:
                    loadVenues(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_BUILDINGS_NETWORK_ERROR:
                    loadBuildings(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_CATEGORIES_NETWORK_ERROR:
                    loadCategories(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_GRAPHS_NETWORK_ERROR:
                    loadGraphData(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_USER_ROLES_NETWORK_ERROR:
                    loadUserRoles(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_GEOMETRY_NETWORK_ERROR:
                    loadDerivedGeometry(err -> onLoadStepDone(latch, err));
                    break;
                case MIError.DATALOADER_ROUTELAYER_NETWORK_ERROR:
                    loadDirectionsGraph(err -> onLoadStepDone(latch, err));
                    break;
                default:
                    // A step that failed for another reason, such as missing offline data, is not
                    // rerun; it still counts, so the latch reaches zero.
                    latch.countDown();
                    break;
            }
        }
        try {
            latch.await();
        } catch (InterruptedException ignored) {}

        // If a retry fails again, onInitComplete sends this back into retryFailedSteps. Retries
        // repeat until a pass records no error or termination begins.
        onInitComplete(initErrors, venue);
    }

    /**
     * Loads the Solution configuration
     */
    final void solutionLoadStep(OnResultReadyListener listener) {
        if (solutionLoader == null) {
            solutionLoader = new SolutionLoader(contextRef, getAPIKey());
        }
        OnDataLoadedListener<MPSolution> callback = (solution, error) -> notifySolutionResult(listener, solution, error);
        solutionLoader.load(solutionLoader.url, callback);
    }

    private static void notifySolutionResult(OnResultReadyListener listener, MPSolution cfg, MIError error) {
        listener.onResultReady(error);
    }

    final void loadAppConfig(final OnResultReadyListener listener) {
        if (appConfigLoader == null) {
            appConfigLoader = new AppConfigLoader(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<MPAppConfig> callback = (appConfig, error) -> notifyAppConfigResult(listener, appConfig, error);
        appConfigLoader.load(appConfigLoader.url, callback);
    }

    private static void notifyAppConfigResult(final OnResultReadyListener listener, final MPAppConfig appConfig, final MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_APPCONFIG_NETWORK_ERROR));
    }

    final void loadBuildings(final OnResultReadyListener listener) {
        if (buildingLoader == null) {
            buildingLoader = new BuildingLoader(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<MPBuildingCollection> callback = (buildingCollection, error) -> notifyBuildingsResult(listener, buildingCollection, error);
        buildingLoader.load(buildingLoader.url, callback);
    }

    private static void notifyBuildingsResult(final OnResultReadyListener listener, MPBuildingCollection buildingCollection, MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_BUILDINGS_NETWORK_ERROR));
    }

    /**
     * This loader and the dataset loader are created without a language, and onLanguageChanged
     * does not update them.
     */
    final void loadDerivedGeometry(OnResultReadyListener listener) {
        if (derivedGeometryLoader == null) {
            derivedGeometryLoader = new DerivedGeometryLoader(contextRef, getAPIKey());
        }
        OnDataLoadedListener<GeometryIndex> callback = (collection, error) -> notifyGeometryResult(listener, collection, error);
        derivedGeometryLoader.load(derivedGeometryLoader.url, callback);
    }

    private static void notifyGeometryResult(OnResultReadyListener listener, GeometryIndex collection, MIError error) {
        listener.onResultReady(stepError(error, MIError.DATALOADER_GEOMETRY_NETWORK_ERROR));
    }

    final void loadDirectionsGraph(final OnResultReadyListener listener) {
        if (directionsLoader == null) {
            directionsLoader = new RouteLayerLoader(contextRef, getAPIKey(), getLanguage());
        }
        OnDataLoadedListener<ObstacleFinder> callback = (obstacleFinder, error) -> onDirectionsResult(listener, obstacleFinder, error);
        directionsLoader.load(directionsLoader.url, callback);
    }

    private void onDirectionsResult(final OnResultReadyListener listener, ObstacleFinder obstacleFinder, MIError error) {
        if (error == null) {
            // A null obstacle finder with no error counts as served from cache. The copy in memory
            // is used, and it replaces the obstacle finder only if none is loaded yet. A freshly
            // loaded one always replaces it.
            boolean fromCache = (obstacleFinder == null);
            if (obstacleFinder == null) {
                obstacleFinder = directionsLoader.getFromMemory();
            }
            if ((!fromCache || !MPDirectionsService.hasObstacleFinder()) && obstacleFinder != null) {
                MPDirectionsService.setObstacleFinder(obstacleFinder);
            }
        }
        listener.onResultReady(stepError(error, MIError.DATALOADER_ROUTELAYER_NETWORK_ERROR));
    }

    final void loadGraphData(final OnResultReadyListener listener) {
        if (graphLoader == null) {
            graphLoader = new GraphLoader(contextRef, getAPIKey(), getLanguage());
        }

        graphLoader.setListener((graph, error) -> onGraphResult(listener, graph, error));
    }

    private void onGraphResult(final OnResultReadyListener listener, GraphSet graph, MIError error) {
        if (error == null) {
            // Same rule as the directions graph: a cached graph keeps graph data already set, and
            // a fresh one replaces it. Reaching the set step with no graph at all trips a debug
            // assert.
            boolean fromCache = (graph == null);
            if (graph == null) {
                graph = graphLoader.getFromMemory();
            }
            if (fromCache && MPDirectionsService.hasGraphData()) {
                // Keep the graph data that is already set
            } else {
                if (graph != null) {
                    MPDirectionsService.setGraphData(graph);
                } else {
                    MPDebugLog.Assert(false, "loadGraphData() --> No graph to be set");
                }
            }
        }
        listener.onResultReady(stepError(error, MIError.DATALOADER_GRAPHS_NETWORK_ERROR));
    }

    private void loadDataSet(final OnResultReadyListener listener) {
        if (dataSetLoader == null) {
            dataSetLoader = new MapDataSetLoader(contextRef, getAPIKey());
        }
        OnDataLoadedListener<MPDataSet> callback = (dataSet, error) -> onDataSetResult(listener, dataSet, error);
        dataSetLoader.load(dataSetLoader.url, callback);
    }

    private void onDataSetResult(final OnResultReadyListener listener, final MPDataSet dataSet, final MIError error) {
        if (error == null) {
            // Datasets are keyed by API key only, so all languages share one entry. A null dataSet
            // falls back to the loader's memory copy, but only when no entry exists yet. While
            // dataSets is null the result is dropped.
            final String currentKey = resolveDataKey();
            if (dataSets != null) {
                if (dataSet != null) {
                    dataSets.put(currentKey, dataSet);
                } else {
                    if (dataSets.get(currentKey) == null) {
                        MPDataSet data = dataSetLoader.getFromMemory();
                        if (data != null) {
                            dataSets.put(currentKey, data);
                        }
                    }
                }
            }
        }
        if (listener != null) {
            listener.onResultReady(error);
        }
    }

    final void setupLocationService(final OnResultReadyListener listener) {
        // Returns without calling the listener when the context is gone or termination has
        // started, so the sync chain stops here.
        if ((getContext() == null) || isTerminating()) return;
        //
        if (locationService == null) {
            locationService = getInstance().locationService;
        }

        if (locationService != null) {
            // With no sources, the default set (null) is applied. Its result is posted to the main
            // thread and dropped if termination began in between.
            if (!locationService.hasSources()) {
                setLocationSourcesInternal(null, err -> postIfActive(listener, err));
            } else {
                BackgroundExecutor.execute(this::onLocationSourcesReady);
            }
        } else {
            BackgroundExecutor.postMain(() -> reportSdkNotReady(listener));
        }
    }

    private void postIfActive(OnResultReadyListener listener, MIError error) {
        BackgroundExecutor.postMain(() -> deliverIfActive(listener, error));
    }

    private static void reportSdkNotReady(OnResultReadyListener listener) {
        listener.onResultReady(new MIError(MIError.DATALOADER_LOCATIONS_SERVICE_NOT_AVAILABLE_ERROR));
    }

    private void onLocationSourcesReady() {
        locationService.initSources(true, QuadaRix::ignoreError);
    }

    private static void ignoreError(MIError error) {}

    public static MPDisplayRule getDisplayRule(MPLocation location) {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        if (location.useTypeDisplayRule && location.getType() != null) {
            return getDisplayRule(location.getType());//given location holds the needed rule
        } else if (getInstance().displayRuleProvider != null) {
            return getInstance().displayRuleProvider.findLocationRule(location);
        }
        return null;
    }

    public static MPDisplayRule getDisplayRule(MPSolutionDisplayRule mpSolutionDisplayRule) {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        if (getInstance().displayRuleProvider != null) {
            return getInstance().displayRuleProvider.getSolutionRule(mpSolutionDisplayRule);
        } else {
            return null;
        }
    }

    /**
     * Gets a display rule for a category.
     *
     * @param key displayRuleKey property value from the {@link MPCategory}
     * @return The {@link MPDisplayRule} associated with the category
     */
    public static MPDisplayRule getDisplayRule(String key) {
        return DeveloperChecks.isSdkReady() && getInstance().displayRuleProvider != null ? getInstance().displayRuleProvider.findRule(key) : null;
    }

    final WeakReference<DisplayRuleRegistry> getDisplayRuleRef() {
        return new WeakReference<>(displayRuleProvider);
    }

    private static void notifyLocationSourcesResult(OnResultReadyListener listener, boolean onMainThread, MIError error) {
        if (listener != null) {
            if (onMainThread) {
                BackgroundExecutor.postMainLooper(() -> listener.onResultReady(error));
            } else {
                BackgroundExecutor.postMain(() -> listener.onResultReady(error));
            }
        }
    }

    private void reportLocationSourceStatus(List<MPLocationSource> sources, MIError error) {
        if (error == null) {
            // Only a successful update changes the flags. 1 and 2 are cleared, then 1 is set for
            // the built-in source and 2 for any other. A null list counts as the built-in source.
            statusFlags.clearFlags(3);
            if (sources != null) {
                for (MPLocationSource source : sources) {
                    if (source instanceof MPQuadaRixLocationSource) {
                        statusFlags.setFlags(1);
                    } else {
                        statusFlags.setFlags(2);
                    }
                }
            } else {
                statusFlags.setFlags(1);
            }
        }
    }

    static String resolveCurrentDataKey() {
        String language = LanguageManager.getInstance().getCurrentLanguage();
        // A pending language wins over the current one. Example: API key "abc" with pending
        // language "de" gives "abc_de".
        if (LanguageManager.getInstance().getPendingLanguage() != null) {
            language = LanguageManager.getInstance().getPendingLanguage();
        }

        // In developer mode a missing key or language throws; otherwise the key is built anyway.
        if (MPDebugLog.isDeveloperMode()) {
            final boolean key = TextUtils.isEmpty(getAPIKey());
            final boolean lang = TextUtils.isEmpty(language);
            if (key && lang) {
                throw new IllegalStateException("iResolveCurrentDataKey(): API Key and language haven't been set yet!");
            } else if (key) {
                throw new IllegalStateException(StringAppender.append(new StringBuilder(), MPDebugLog.sGeneralTag, "iResolveCurrentDataKey(): The API Key hasn't been set yet!"));
            } else if (lang) {
                throw new IllegalStateException(StringAppender.append(new StringBuilder(), MPDebugLog.sGeneralTag, "iResolveCurrentDataKey(): The language hasn't been set yet!"));
            }
        }

        return getAPIKey() + "_" + language;
    }

    private void notifyStateListeners(final int newState, final int oldState) {
        if (stateListeners != null) {
            // Listeners get a copy, so one may remove itself while being notified, as
            // onPendingStateChanged does.
            final ArrayList<QuadaRixStateListener> listeners = new ArrayList<>(stateListeners);
            int capacity = listeners.size();
            for (int i = 0; i < capacity; ++i) {
                final QuadaRixStateListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onStateChanged(newState, oldState);
                }
            }
        }

        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null) {
                    MPDebugLog.LogI("MapControl", StringBuilders.of("onQuadaRixStateChanged() - ").append(StateNames.describeState(oldState)).append(" -> ").append(StateNames.describeState(newState)).toString());
                }
            }
        }
    }

    private void registerSdkVersion(final Context ctx) {
        if (!isInitialized()) return;
        //
        final String currentSDKVersion = MPSDKVersion.getSDKVersion();
        final int currentSDKVersionCode = MPSDKVersion.getSDKVersionCode();
        final SharedPreferences sp = ctx.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);

        final String lastSDKVersion = sp.getString("MISDKVersion", null);
        final int lastSDKVersionCode = sp.getInt("MISDKVersionCode", 0);

        // The file cache is cleared only when a version was stored before, the version name
        // changed and the version code went up. Example: stored code 40, a different name and
        // current code 41 clears it; a downgrade to 39 keeps it.
        final boolean isValid = (lastSDKVersion != null) && (lastSDKVersionCode != 0);
        final boolean shouldClearFileCache = isValid && (!lastSDKVersion.contentEquals(currentSDKVersion)) &&
                (currentSDKVersionCode > lastSDKVersionCode);
        if (shouldClearFileCache) {
            FileUtils.deleteByName("");
        }

        SdkVersionStore.saveSdkVersion(ctx, MPSDKVersion.getSDKVersion(), MPSDKVersion.getSDKVersionCode());

        final QuadaRix indoors = this;
        MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener((cache, status) -> indoors.onDataSetCacheSync(cache, status));
    }

    private void onDataSetCacheSync(MPDataSetCache cache, int status) {
        BackgroundExecutor.postInputOutput(() -> onDataSetCacheUpdated(status, cache));
    }

    private void onDataSetCacheUpdated(int status, MPDataSetCache cache) {
        // Starts a sync only for status 2 on the dataset this instance uses, and only once, since
        // contentSynced blocks repeats.
        if (status == 2 && this.dataSetCache != null && cache.getDataSetId().equals(this.dataSetCache.getDataSetId()) && !this.contentSynced) {
            this.contentSynced = true;
            beginSync();
        }
    }

    private void onGatewayResolved(boolean async, MIError error) {
        // The solution is loaded whether or not gateway resolution failed. The gateway error
        // reaches ready listeners only after a successful solution load.
        solutionLoadStep(solutionError -> onSolutionLoaded(async, error, solutionError));
    }

    private void onSolutionLoaded(boolean async, MIError error, MIError solutionError) {
        if (solutionError != null) {
            setState(0, solutionError);
            notifyReadyListeners(solutionError, true);
        } else {
            if (getSolution() != null) {
                LanguageManager.getInstance().setSolution(getSolution());
            }

            // async is true when coming from startServices, so this moves to state 4, which may
            // continue the sync inside transitionState.
            OnResultReadyListener stateStep = (err) -> setStateFromFlag(async, err);
            if (!LanguageManager.isInitialized()) {
                LanguageManager.initialize();
            }

            LanguageManager.getInstance().addLanguageChangedListener(languageChangeListener);
            LanguageManager.getInstance().addLanguageChangingListener(languageChangingListener);

            stateStep.onResultReady(null);
            LanguageManager.getInstance().applyPendingLanguage();
            scheduleLocationTypesUpdate();

            if (error != null) {
                notifyReadyListeners(error, true);
            }
        }
    }

    final void loadDataSetIfReady(final OnResultReadyListener listener) {
        // Without a dataset cache the step fails at once, which still counts down the latch in
        // runLoadingSteps.
        if (dataSetCache != null) {
            dataSetCache.getOperations().runWhenReady(null, () -> loadCurrentDataSet(listener));
        } else {
            listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "Current dataset cache was unexpected null!"));
        }
    }

    /**
     * The step succeeds once the dataset cache is ready; until then it waits for it again.
     */
    private void loadCurrentDataSet(final OnResultReadyListener listener) {
        if (!dataSetCache.isReady()) {
            loadDataSetIfReady(listener);
        } else {
            listener.onResultReady(null);
        }
    }

    final GraphSet getGraphSet() {
        if (!isTerminating() && graphLoader != null) {
            return graphLoader.getFromMemory();
        }
        return null;
    }

    final GeometryIndex getGeometryIndex() {
        if (!isTerminating() && derivedGeometryLoader != null) {
            return derivedGeometryLoader.getFromMemory();
        }
        return null;
    }

    final MPBuildingCollection getBuildingCollection() {
        if (!isTerminating() && buildingLoader != null) {
            return buildingLoader.getFromMemory();
        }
        return null;
    }

    /**
     * Sets up the SDK components and starts loading the data for the given API key.
     */
    final void startServices(Context context, String api_key) {
        FileUtils.initPaths(context);
        // The dataset map and the listener lists start empty for the new key.
        dataSets = new HashMap<>(1);
        defaultQuery = new MPQuery.Builder().build();
        new MPFilter.Builder().setMapExtend(new MPMapExtend(new MPLatLng(0d, 0d), new MPLatLng(0d, 0d))).setFloorIndex(0).build();
        clearListenerLists();
        imageProvider = new MPImageProvider();

        final QuadaRix indoors = getInstance();
        Context ctx = getAppContext();
        if (ctx != null) {
            MPDataSetCacheManager.initialize(ctx);
            MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
            // The dataset cache is looked up by API key and created with BASIC scope when missing.
            // Without a context no cache is set, and loadDataSetIfReady later fails.
            MPDataSetCache cache = manager.getDataSetByID(api_key);
            if (cache != null) {
                indoors.dataSetCache = cache;
            } else {
                // If dataset doesn't exist, add it
                indoors.dataSetCache = manager.addDataSetWithCachingScope(api_key, MPDataSetCacheScope.BASIC);
            }
        }

        BackgroundExecutor.postInputOutput(() -> registerSdkVersion(context));

        displayHelper = new DisplayHelper(context);
        componentCallbacks = new ConfigurationListener();
        // contextRef must hold a live context here; load() set it before validation was posted.
        contextRef.get().registerComponentCallbacks(componentCallbacks);
        OnResultReadyListener gatewayStep = err -> onGatewayResolved(true, err);
        setState(2, null);

        // The gateway is fetched only when online and no cached dataset exists for the key.
        // Otherwise startup goes on at once from cached data.
        if (NetworkUtils.isOnline(null) && MPDataSetCacheManager.getInstance().getDataSetByID(getAPIKey()) == null) {
            UrlClient.fetchGateway(getAPIKey(), gatewayStep);
        } else {
            MPDebugLog.LogI("QuadaRix", "Device is offline - skipping gateway resolving");
            gatewayStep.onResultReady(null);
        }

        LiveDataManager.initialize(context, api_key);
    }

    final MPSolution getCurrentSolution() {
        if (!isTerminating() && solutionLoader != null) {
            return solutionLoader.getFromMemory();
        }
        return null;
    }

    public static void addOnQuadaRixReadyListener(final OnQuadaRixReadyListener readyListener) {
        // Remove then add, so a listener is held once.
        synchronized (readyListeners) {
            readyListeners.remove(readyListener);
            readyListeners.add(readyListener);
        }
    }

    private static void notifyReadyListeners(MIError error, boolean clear) {
        synchronized (readyListeners) {
            // The size is read on each pass, so a listener added from a callback on this thread is
            // notified too. Callbacks run while the list lock is held.
            for (int i = 0; i < readyListeners.size(); i++) {
                OnQuadaRixReadyListener listener = readyListeners.get(i);
                if (listener != null) {
                    listener.onQuadaRixReady(error);
                }
            }
            if (clear) {
                readyListeners.clear();
            }
        }
    }

    /**
     * Gets the current API key
     *
     * @return String API key
     */
    public static String getAPIKey() {
        String key = apiKey;
        MPDebugLog.Assert(!TextUtils.isEmpty(key), apiKeyMissingMessage);
        // Never returns null; an unset key gives an empty string after the debug assert.
        if ((key == null) || TextUtils.isEmpty(key)) {
            key = "";
        }
        return key;
    }

    /**
     * Gets the app config object
     *
     * @return {@link MPAppConfig} object loaded
     */
    public static MPAppConfig getAppConfig() {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        MPAppConfig result = null;
        final QuadaRix quadaRix = getInstance();
        if (!quadaRix.isTerminating() && quadaRix.appConfigLoader != null) {
            result = quadaRix.appConfigLoader.getFromMemory();
        }
        return result;
    }

    /**
     * Returns the currently applied application user roles.
     *
     * @return list of {@link MPUserRole}
     */
    public static List<MPUserRole> getAppliedUserRoles() {
        return UserRoleStore.getInstance().getUserRoles();
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Toggles Offline Mode on / off.
     * @param offline If true, offline mode will be enabled.
     */
    public static void setOfflineMode(boolean offline) {
        if (DeveloperChecks.isSdkReady()) {
            NetworkUtils.setAllowDownload(!offline);
        }
    }

    /**
     * Turns event logging off or on.
     * @param disabled true to disable event logging
     */
    public static void disableEventLogging(boolean disabled) {
        LoggingConfig cfg = new LoggingConfig();
        cfg.setEventLoggingEnabled(!disabled);
        LogManager.getInstance().setLoggingConfig(cfg);
    }

    /**
     * Returns all available languages for the QuadaRix solution.
     *
     * @return List of {@link String}. A list of the languages identifier codes as strings.
     */
    public static List<String> getAvailableLanguages() {
        return LanguageManager.getInstance().getAvailableLanguages();
    }

    /**
     * Returns the collection of loaded {@link MPBuilding} objects.
     *
     * @return The {@link MPBuildingCollection} containing the loaded buildings
     */
    public static MPBuildingCollection getBuildings() {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        return getInstance().getBuildingCollection();
    }

    /**
     * Returns the category collection for the current solution.
     *
     * @return The collection of categories for the current solution.
     */
    public static MPCategoryCollection getCategories() {
        MPCategoryCollection categoryCollection = null;
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        final QuadaRix quadaRix = getInstance();
        if (!quadaRix.isTerminating() && quadaRix.categoryLoader != null) {
            categoryCollection = quadaRix.categoryLoader.getFromMemory();
        }
        return categoryCollection;
    }

    /**
     * Returns the current {@link MPDataSet}.
     *
     * @return {@link MPDataSet}
     */
    public static MPDataSet getDataSet() {
        MPDataSet result = null;
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        final QuadaRix quadaRix = getInstance();
        if (!quadaRix.isTerminating()) {
            // The warning is logged while the dataset step has not reported yet. The lookup still
            // runs and may return null.
            if (!quadaRix.dataSetReported) {
                MPDebugLog.LogW("QuadaRix", "DataSet is not ready yet");
            }
            final String currentKey = quadaRix.resolveDataKey();
            result = quadaRix.dataSets.get(currentKey);
        }
        return result;
    }

    /**
     * Returns the default display rule.
     *
     * @return the default {@link MPDisplayRule}
     */
    public static MPDisplayRule getDefaultDisplayRule() {
        return DeveloperChecks.isSdkReady() && getInstance().displayRuleProvider != null ? getInstance().displayRuleProvider.getDefaultRule() : null;
    }

    /**
     * Returns the default language set for the current solution.
     *
     * @return The {@link String} identifier of the default language
     */
    public static String getDefaultLanguage() {
        return LanguageManager.getInstance().getDefaultLanguage();
    }

    /**
     * Returns the MPImageProvider which can be used when loading external images (e.g. images for markers).
     *
     * @return the MPImageProvider currently being employed by QuadaRix
     */
    public static MPImageProviderInterface getImageProvider() {
        // Before the SDK is ready a do-nothing provider is returned, so callers never get null.
        if (!DeveloperChecks.isSdkReady()) return new MPImageProviderInterface() {
            @Override
            public final void terminate() {

            }

            @Override
            public final void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener listener) {

            }

            @Override
            public final void loadImageAsync(String url, OnSingleImageLoadedListener listener) {

            }

            @Override
            public final void clearCache() {

            }
        };
        //
        if (getInstance().imageProvider == null) {
            getInstance().imageProvider = new MPImageProvider();
        }
        return getInstance().imageProvider;
    }

    /**
     * Returns the currently set language.
     *
     * @return {@link String} the currently set language identifier code.
     */
    public static String getLanguage() {
        return LanguageManager.getInstance().getCurrentLanguage();
    }

    /**
     * Gets a {@link MPLocation} by id.
     *
     * @param id The id of the location
     * @return The location
     */
    public static MPLocation getLocationById(String id) {
        if (!DeveloperChecks.isSdkReady()) return null;
        if (TextUtils.isEmpty(id)) return null;
        //
        final QuadaRix quadaRix = getInstance();
        if (quadaRix.locationService != null) {
            return quadaRix.locationService.getLocationById(id);
        } else {
            if (MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationById() - [internal] locationService is null");
            }
            return null;
        }
    }

    /**
     * Returns the locations currently loaded in the SDK.
     *
     * @return An unmodifiable list of MPLocation objects
     */
    public static List<MPLocation> getLocations() {
        if (!DeveloperChecks.isSdkReady()) return new ArrayList<>(1);
        //
        final QuadaRix indoors = getInstance();
        List<MPLocation> loaded;
        synchronized (indoors) {
            // Read under the instance monitor like getLocationsSafe(); callers get a read-only
            // view.
            loaded = indoors.locationService != null ? indoors.locationService.getLocations() : Collections.emptyList();
        }
        return Collections.unmodifiableList(loaded);
    }

    /**
     * Asynchronously get the locations matching the given filter using the given query
     *
     * @param query    The Query object that contains search queries like category, venue, sorting, etc.
     * @param filter   The Filter object to filter the locations by.
     * @param listener The OnLocationsReadyListener listener instance.
     */
    public static void getLocationsAsync(MPQuery query, MPFilter filter, final OnLocationsReadyListener listener) {
        if (!DeveloperChecks.isSdkReady()) return;
        final QuadaRix indoors = getInstance();
        if (indoors.locationService == null) {
            indoors.locationService = new LocationRepository();
        }

        LogEventBuilder searchPerformed = LogEventBuilder.create(LogDomain.SEARCH, Event.SEARCH_PERFORMED);
        // When both are non-empty, the logged text is the filter description, a comma, then the
        // query description; otherwise whichever of the two is non-empty.
        if (filter != null && query != null) {
            StringBuilder queryDescription = new StringBuilder();
            String description = query.describe();
            String description1 = filter.describe();
            if (description1.length() != 0 && description.length() != 0) {
                queryDescription.append(description1).append(",").append(description);
            } else {
                if (description1.length() != 0) {
                    queryDescription.append(description1);
                } else {
                    queryDescription.append(description);
                }
            }
            searchPerformed.putParameter("parameters_used", queryDescription.toString());
        } else {
            if (query != null) {
                searchPerformed.putParameter("parameters_used", query.describe());
            } else if (filter != null) {
                searchPerformed.putParameter("parameters_used", filter.describe());
            }
        }
        LogManager.getInstance().addEntry(searchPerformed);

        // A null listener still logs the search but runs no query.
        if (listener != null)
            indoors.locationService.queryLocationsAsync(query, filter, listener);
    }

    /**
     * Get {@link MPLocation} matching the ids.
     *
     * @param ids Locations to retrieve matching the given ids.
     * @return A list of {@link MPLocation} with matching ids.
     */
    public static List<MPLocation> getLocationsByExternalIds(List<String> ids) {
        if (!DeveloperChecks.isSdkReady()) return new ArrayList<>();
        //
        final QuadaRix quadaRix = getInstance();
        if (quadaRix.locationService != null) {
            return quadaRix.locationService.getLocationsByExternalIds(ids);
        } else {
            if (MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationsByIds() - [internal] locationService is null");
            }
            return new ArrayList<>();
        }
    }

    /**
     * Get the main display rule for the current solution.
     *
     * @return The {@link MPDisplayRule} main display rule
     */
    public static MPDisplayRule getMainDisplayRule() {
        return DeveloperChecks.isSdkReady() && getInstance().displayRuleProvider != null ? getInstance().displayRuleProvider.getMainRule() : null;
    }

    /**
     * Gets the map styles of the default venue.
     *
     * @return A List of {@link MPMapStyle}
     */
    public static List<MPMapStyle> getMapStyles() {
        List<MPMapStyle> mapStyles = new ArrayList<>(1);
        if (isReady()) {
            MPVenueCollection venues = getVenues();
            if (venues != null && venues.getDefaultVenue() != null) {
                mapStyles = venues.getDefaultVenue().getMapStyles();
            }
        }
        return mapStyles;
    }

    /**
     * Returns the built-in QuadaRixLocationSource.
     *
     * @return {@link MPLocationSource}
     */
    public static MPLocationSource getQuadaRixLocationSource() {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        final QuadaRix indoors = getInstance();
        if (MPDebugLog.isDeveloperMode()) {
            if (indoors.state == 0) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getQuadaRixLocationSource(): Must be called AFTER calling QuadaRix.initialize()");
            }
        }
        if (indoors.locationService == null) {
            indoors.locationService = getInstance().locationService;
        }
        //
        return indoors.locationService.getLiveLocationSource();
    }

    /**
     * Gets the network options currently used by the QuadaRix SDK
     *
     * @return A reference to a {@link MPNetworkOptions} instance
     */
    public static MPNetworkOptions getNetworkOptions() {
        return UrlClient.getNetworkOptions();
    }

    /**
     * Gets the position provider currently registered with the QuadaRix SDK
     *
     * @return A reference to an {@link MPPositionProvider}
     */
    public static MPPositionProvider getPositionProvider() {
        return !DeveloperChecks.isSdkReady() ? null : getInstance().positionProvider;
    }

    /**
     * Returns the solution configuration for the current solution.
     *
     * @return The currently loaded {@link MPSolution} object
     */
    public static MPSolution getSolution() {
        return getInstance().getCurrentSolution();
    }

    /**
     * Returns the solution information for the current solution.
     *
     * @return The currently loaded {@link MPSolutionInfo} object
     */
    @Deprecated(since = "4.1.0")
    public static MPSolutionInfo getSolutionInfo() {
        if (!DeveloperChecks.isSdkReady()) return null;
        //
        MPSolutionInfo solutionInfo = null;
        MPSolution solution = getInstance().getCurrentSolution();
        if (solution != null) {
            solutionInfo = solution.getInfo();
        }
        return solutionInfo;
    }

    /**
     * Returns the last loaded user roles.
     *
     * @return the {@link MPUserRoleCollection}
     * @throws QuadaRixException if QuadaRix is not initialized.
     */
    public static MPUserRoleCollection getUserRoles() {
        if (!DeveloperChecks.isSdkReady()) throw new QuadaRixException("QuadaRix not initialized");
        //
        MPUserRoleCollection userRoleCollection = null;
        final QuadaRix quadaRix = getInstance();
        if (!quadaRix.isTerminating() && quadaRix.userRoleLoader != null) {
            userRoleCollection = quadaRix.userRoleLoader.getFromMemory();
        }
        return userRoleCollection;
    }

    /**
     * Gets the {@link MPVenueCollection} with all the {@link MPVenue}
     *
     * @return instance of the {@link MPVenueCollection}
     */
    public static MPVenueCollection getVenues() {
        return !DeveloperChecks.isSdkReady() ? null : getInstance().getCurrentVenueCollection();
    }

    /**
     * This method returns the stored validity of the current QuadaRix API key.
     *
     * @return true if the API Key passed into QuadaRix is valid, otherwise false
     */
    public static boolean isAPIKeyValid() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnApiKeyNotInitialized)) return false;
        //
        boolean result = true;
        final Context applicationContext = getContext();
        if (applicationContext != null) {
            final String key = getCurrentApiKeyOrEmpty();
            final SharedPreferences sp = applicationContext.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
            // Defaults to true when no validity was stored for this key or no context is set.
            result = sp.getBoolean("APIKeyValidity_" + key, true);
        }
        return result;
    }

    private static void warnApiKeyNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isAPIKeyValid: QuadaRix not initialized");
    }

    /**
     * Checks if QuadaRix has been initialized
     *
     * @return true if QuadaRix was initialized, otherwise false
     * @see #load(Context, String, OnQuadaRixReadyListener)
     */
    public static boolean isInitialized() {
        return DeveloperChecks.requireReady(QuadaRix::warnIsInitializedNotInitialized);
    }

    private static void warnIsInitializedNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isInitialized: QuadaRix not initialized");
    }

    /**
     * Returns true, if QuadaRix is currently operating in offline mode.
     *
     * @return true if QuadaRix is operating is offline mode.
     */
    public static boolean isOfflineMode() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnOfflineNotInitialized)) return true;
        //
        return !NetworkUtils.isAllowedToDownload();
    }

    private static void warnOfflineNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isAllowedToDownloadData: QuadaRix not initialized");
    }

    /**
     * This method returns the ready state of the QuadaRix.
     *
     * @return true if QuadaRix has finished loading
     */
    public static boolean isReady() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnReadyNotInitialized)) return false;
        //
        return (getInstance().state == 7);
    }

    private static void warnReadyNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isReady: QuadaRix not initialized");
    }

    /**
     * Loads QuadaRix with valid Context and an apiKey.
     * This is an asynchronous operation.
     *
     * @param ctx       a valid application context
     * @param api_key   the QuadaRix API key
     * @param readyListener notified when QuadaRix is ready or failed to load
     * @throws QuadaRixException if the given Context is not an application Context
     */
    public static void load(final Context ctx, final String api_key, final OnQuadaRixReadyListener readyListener) {
        // Any other Context type throws before anything is reset.
        if (!(ctx instanceof Application)) {
            throw new QuadaRixException("Provided context was not an application context!");
        }

        // A running instance is torn down first, while the previous key is still set.
        destroy();//use previous key for clearing in case

        // A load() reached from inside destroy() is deferred and run when destroy() finishes.
        if (destroying) {
            pendingLoad = () -> startLoad(ctx, api_key, readyListener);
            return;
        }

        getInstance().contextRef = new WeakReference<>(ctx);

        getInstance().transitionState(1, null, true);

        final QuadaRix indoors = getInstance();
        // Keys are stored lower-cased with Locale.ROOT, so the result does not depend on the
        // device locale.
        final String lowerCaseKey = api_key.toLowerCase(Locale.ROOT);

        final String current = apiKey;
        // Same key means equal ignoring case, or a previous key that is empty. A null previous key
        // counts as a change.
        final boolean isSame = (current != null && (TextUtils.isEmpty(current) || lowerCaseKey.equalsIgnoreCase(current)));

        if (isSame) {
            // Same key: a log session is started only when none is active.
            if (!TextUtils.isEmpty(current)) {
                LogManager manager = LogManager.getInstance();
                if (!manager.hasActiveSession()) {
                    manager.init(getAppContext());
                    manager.addEntry(LogEventBuilder.create(LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED));
                }
            }
        } else {
            if (lowerCaseKey != null) {
                LocationRepository repository = indoors.locationService;
                if (repository != null) {
                    // On a key change the repository is reset to the new key, and the log session
                    // is flushed and restarted. Caches are cleared only when there was an earlier
                    // key.
                    repository.resetLocations(lowerCaseKey);// reset source when changed
                }
            }

            apiKey = lowerCaseKey;
            // Reset Log session on APIkey change
            LogManager manager = LogManager.getInstance();
            if (manager.hasActiveSession()) {
                manager.flush();
            }
            manager.init(getAppContext());
            manager.addEntry(LogEventBuilder.create(LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED));

            if (indoors.mapControls != null) {
                for (MapControl mapControl : indoors.mapControls) {
                    if (mapControl != null) {
                        MPDebugLog.LogI("MapControl", "onQuadaRixAPIKeyChanged() - " + current + " -> " + lowerCaseKey);
                    }
                }
            }

            if (current != null) {
                LocationRepository repository = indoors.locationService;
                if (repository != null) {
                    repository.clearCaches();
                }
            }
        }

        if (readyListener != null) {
            // Added before validation is posted, so the listener also hears about a key that fails
            // validation.
            addOnQuadaRixReadyListener(readyListener);
        }

        BackgroundExecutor.getInstance();
        BackgroundExecutor.postMainLooper(() -> validateApiKeyAndStart(ctx, api_key, readyListener));
    }

    private static void startLoad(Context context, String key, OnQuadaRixReadyListener listener) {
        load(context, key, listener);
    }

    private void terminate() {
        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )");

        // The state drops to 0 without notifying listeners. Flag 512 then marks termination, so
        // loader callbacks and getters that check isTerminating() stop working on the loaders.
        this.state = 0;

        clearListenerLists();

        synchronized (this) {
            statusFlags.setFlags(512);
        }

        if (this.solutionLoader != null) {
            solutionLoader.reset();
            solutionLoader = null;
        }

        if (this.appConfigLoader != null) {
            appConfigLoader.reset();
            appConfigLoader = null;
        }

        if (venueLoader != null) {
            venueLoader.reset();
            venueLoader = null;
        }

        if (buildingLoader != null) {
            buildingLoader.reset();
            buildingLoader = null;
        }

        if (categoryLoader != null) {
            categoryLoader.reset();
            categoryLoader = null;
        }

        if (graphLoader != null) {
            graphLoader.reset();
            graphLoader = null;
        }

        if (directionsLoader != null) {
            directionsLoader.reset();
            directionsLoader = null;
        }

        if (locationService != null) {
            locationService.terminate();
            locationService = null;
        }

        if (this.dataSetLoader != null) {
            dataSetLoader.reset();
            dataSetLoader = null;
        }

        setPositionProvider(null);

        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null && !mapControl.hasData()) {
                    mapControl.onDestroy();
                }
            }
        }

        // Blocks until releaseLatch has run on the I/O executor.
        final CountDownLatch latch = new CountDownLatch(1);

        BackgroundExecutor.postInputOutput(() -> releaseLatch(latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (imageProvider != null) {
            imageProvider.terminate();
        }

        // Runs only when the ready check still passes. It ends in state 4, which notifies state
        // listeners.
        if (isInitialized()) {
            final QuadaRix quadaRix = getInstance();
            getImageProvider().clearCache();
            quadaRix.clearLoaders();
            initErrors.clear();
            quadaRix.transitionState(4, null, true);
        }

        locationsObserver = null;
        LanguageManager.getInstance().reset();
        if (contextRef != null && contextRef.get() != null) {
            contextRef.get().unregisterComponentCallbacks(componentCallbacks);
        }

        final MapControl mapControl = getInstance().getFirstMapControl();
        if (mapControl != null) {
            BackgroundExecutor.postMainLooper(mapControl::onDestroy);
        }

        displayRuleProvider = null;
        // The next getInstance() builds a fresh object; the rest of this method still works on
        // this one.
        instance = null;

        Model3DCache.clear();
        MapIconLoader.clearInstance();

        // The empty block only acquires and releases the monitor of Model3DCache, so it waits for
        // any thread holding it at this moment.
        synchronized (Model3DCache.class) {
        }

        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - iOnApplicationTerminate - ( END )");

        BackgroundExecutor.getInstance().shutdown();
    }

    private static void releaseLatch(CountDownLatch latch) {
        UrlClient.getHttpClient().dispatcher().cancelAll();
        UrlClient.getHttpClient().connectionPool().evictAll();
        latch.countDown();
    }

    final void clearLoaders() {
        // Only memory caches are cleared; the location types and dataset loaders are left as they
        // are.
        if (locationService != null) {
            locationService.clearCaches();
        }
        if (solutionLoader != null) {
            solutionLoader.clearMemory();
        }
        if (appConfigLoader != null) {
            appConfigLoader.clearMemory();
        }
        if (venueLoader != null) {
            venueLoader.clearMemory();
        }
        if (buildingLoader != null) {
            buildingLoader.clearMemory();
        }
        if (categoryLoader != null) {
            categoryLoader.clearMemory();
        }
        if (graphLoader != null) {
            graphLoader.clearMemory();
        }
        if (directionsLoader != null) {
            directionsLoader.clearMemory();
        }
        if (userRoleLoader != null) {
            userRoleLoader.clearMemory();
        }
    }

    final synchronized void clearStateListeners() {
        stateListeners = null;
        stateChangeListener = null;
    }

    private void deliverIfActive(OnResultReadyListener listener, MIError error) {
        if (isTerminating()) {
            return;
        }

        listener.onResultReady(error);
    }

    /**
     * Called on a state change while location sources are waiting for QuadaRix to finish initializing.
     */
    private static void onPendingStateChanged(boolean onMainThread, List<MPLocationSource> locationSources, OnResultReadyListener listener, int newState, int oldState) {
        final QuadaRix indoors = getInstance();
        final QuadaRixStateListener pending = pendingStateListener;
        synchronized (indoors) {
            if (indoors.stateListeners != null) {
                indoors.stateListeners.remove(pending);
                if (indoors.stateListeners.isEmpty()) {
                    indoors.stateListeners = null;
                }
            }
        }
        pendingStateListener = null;
        // The listener removes itself on the first state change of any kind. The sources are
        // applied only when that change reaches state 4 or above.
        if (newState >= 4) {
            getInstance().applyLocationSources(onMainThread, locationSources, listener);
        }
    }

    private static void setLocationSourcesAsync(List<MPLocationSource> locationSources, OnResultReadyListener listener) {
        // The calling thread is recorded now, so the result is later posted back the matching way.
        final boolean onMainThread = BackgroundExecutor.isMainThread();
        final int currentState = getInstance().state;
        // States -1 to 3 wait for the next state change; later states apply the sources at once.
        if (currentState == -1 || currentState == 0 || currentState == 1 || currentState == 2 || currentState == 3) {
            // Wait for QuadaRix to get past initialization
            pendingStateListener = (newState, oldState) -> onPendingStateChanged(onMainThread, locationSources, listener, newState, oldState);
            getInstance().addStateListener(pendingStateListener);
        } else {
            getInstance().applyLocationSources(onMainThread, locationSources, listener);
        }
    }

    private static void warnPositionNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "setPositionProvider: QuadaRix not initialized");
    }

    private static void warnOnlineNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isOnline: QuadaRix not initialized");
    }

    private static void warnSyncCalledNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "hasSynchronizeContentBeenCalled: QuadaRix not initialized");
    }

    private static void warnSyncingNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "isSynchronizingContent: QuadaRix not initialized");
    }

    private static void warnCheckOfflineDataNotInitialized() {
        MPDebugLog.LogW("QuadaRix", "checkOfflineDataAvailability: QuadaRix not initialized");
    }

    public static void applyUserRoles(List<MPUserRole> userRoles) {
        // Offline, the roles are neither stored nor applied.
        if (!isOnline()) {
            MPDebugLog.LogE("QuadaRix", "applyUserRoles is not available offline.");
            return;
        }

        UserRoleStore.getInstance().setUserRoles(userRoles);

        // Outside states 5 and 6 the SDK must be in state 7, or this throws. From 7 it moves to 5
        // without notifying listeners and resets the location source in the background. In states
        // 5 or 6 the roles are applied again on the next move into state 7, replacing roles queued
        // earlier.
        if (!isSynchronizingContent() && getInstance().state != 5) {
            if (getInstance().state != 7) {
                throw new QuadaRixException("QuadaRix is not ready yet. Use the onReadyListener on the QuadaRix to see and apply the user roles");
            }
            getInstance().transitionState(5, null, false);
            BackgroundExecutor.execute(() -> resetLocationSource(userRoles));
        } else if (hasSynchronizeContentBeenCalled()) {
            pendingReadyCallback = (error) -> applyUserRolesCallback(userRoles, error);
        }
    }

    private static void applyUserRolesCallback(List<MPUserRole> userRoles, MIError error) {
        applyUserRoles(userRoles);
    }

    private static void resetLocationSource(List<MPUserRole> userRoles) {
        final MapControl mapControl = getInstance().getFirstMapControl();
        if (mapControl != null) {
            BackgroundExecutor.postMainLooper(() -> mapControl.deSelectLocation());
        }
        MPLocationSource source = getInstance().locationService.getLiveLocationSource();
        // Unless the built-in source is active, the state goes straight back to 7 without
        // notifying state listeners. That transition still runs the ready callbacks.
        if (!(source instanceof MPQuadaRixLocationSource) || !((MPQuadaRixLocationSource) source).reloadIfActive()) {
            getInstance().transitionState(7, null, false);
        }
    }

    private static void onAuthDetailsReady(OnAuthDetailsReadyListener listener, MIError error) {
        if (error == null) {
            listener.onAuthDetailsReady(UrlClient.getGateway().toAuthDetails());
        } else {
            listener.onAuthDetailsReady(null);
        }
    }

    /**
     * Checks if the data of all loaders has been cached locally.
     * @return true if all loaders have cached data, false if the SDK isn't initialized or any loader has none.
     */
    public static boolean checkOfflineDataAvailability() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnCheckOfflineDataNotInitialized)) return false;

        QuadaRix quadaRix = getInstance();
        // Loaders are created on first load, so this returns false before the first sync. The
        // dataset loader is not checked.
        if (!(quadaRix.solutionLoader != null && quadaRix.solutionLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.appConfigLoader != null && quadaRix.appConfigLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.categoryLoader != null && quadaRix.categoryLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.venueLoader != null && quadaRix.venueLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.buildingLoader != null && quadaRix.buildingLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.userRoleLoader != null && quadaRix.userRoleLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.graphLoader != null && quadaRix.graphLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.directionsLoader != null && quadaRix.directionsLoader.hasCachedFile())) {
            return false;
        }
        if (!(quadaRix.derivedGeometryLoader != null && quadaRix.derivedGeometryLoader.hasCachedFile())) {
            return false;
        }
        return true;
    }

    /**
     * Releases the resources held by {@link QuadaRix}.
     */
    public static void destroy() {
        destroying = true;

        // A running instance, with state above 0, is fully terminated. One in state 0 or -1 only
        // destroys its first MapControl and is dropped.
        if (instance != null && isRunning()) {
            instance.terminate();
        } else if (instance != null) {
            final MapControl mapControl = getInstance().getFirstMapControl();
            if (mapControl != null) {
                mapControl.onDestroy();
            }

            instance = null;
        }

        destroying = false;

        Runnable pendingLoadCache = pendingLoad;
        if (pendingLoadCache != null) {
            pendingLoad = null;
            pendingLoadCache.run();
        }
    }

    /**
     * Adds a display rule for a location.
     *
     * @param location The {@link MPLocation} the rule is for
     * @param rule     The {@link MPDisplayRule} to add
     * @return true if the rule was added, false if not
     */
    public static boolean addDisplayRuleForLocation(MPLocation location, MPDisplayRule rule) {
        if (DeveloperChecks.isSdkReady() && getInstance().displayRuleProvider != null) {
            return getInstance().displayRuleProvider.putLocationRule(location, rule);
        }
        return false;
    }

    /**
     * Removes the display rule of a location.
     *
     * @param location The {@link MPLocation} whose display rule will be removed
     * @return true if the removal was done, false if not
     */
    public static boolean removeDisplayRuleForLocation(MPLocation location) {
        if (!DeveloperChecks.isSdkReady() || getInstance().displayRuleProvider == null) return false;
        //
        getInstance().displayRuleProvider.removeLocationRule(location.getLocationId());
        return true;
    }

    /**
     * Listener for location source status events.
     *
     * @param listener The MPLocationSourceOnStatusChangedListener
     */
    public static void addLocationSourceOnStatusChangedListener(final MPLocationSourceOnStatusChangedListener listener) {
        if (listener == null) return;
        //
        if (!DeveloperChecks.isSdkReady()) return;
        //
        final QuadaRix quadaRix = getInstance();
        if (quadaRix.statusChangedListeners == null) {
            quadaRix.statusChangedListeners = new ArrayList<>(2);
        }
        //
        quadaRix.statusChangedListeners.remove(listener);
        quadaRix.statusChangedListeners.add(listener);
    }

    /**
     * Adds location sources to the ones currently used by {@link QuadaRix}.
     *
     * @param locationSources The location sources to be added.
     * @param listener        Notified when the sources were set or an error occurred
     */
    public static void addLocationSources(List<MPLocationSource> locationSources, OnResultReadyListener listener) {
        if (!DeveloperChecks.isSdkReady()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        // locationSources must be non-null; an empty list is reported as an error.
        if (locationSources.isEmpty()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"));
            }
            return;
        }

        // Existing location service instance.
        List<MPLocationSource> sources = getInstance().locationService.getSources();
        // Sources are merged as a set, so duplicates follow equals/hashCode and the order is not
        // kept. Example: existing [A, B] plus [B, C] gives three sources and is applied, while [B]
        // alone leaves two and reports NO SOURCES CHANGED.
        HashSet<MPLocationSource> dedupeSet = new HashSet<>(sources);
        // Check against existing sources
        dedupeSet.addAll(locationSources);

        List<MPLocationSource> setSources = new ArrayList<>(dedupeSet);
        if (setSources.size() != sources.size()) {
            setLocationSourcesAsync(setSources, listener);
        } else {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"));
            }
        }
    }

    private static void validateApiKeyAndStart(Context ctx, String key, OnQuadaRixReadyListener listener) {
        validateApiKey(ctx, key);
    }

    /**
     * Installs the security provider and checks the API key before starting QuadaRix.
     */
    private static void validateApiKey(Context ctx, String key) {
        // A repairable Play Services error is ignored and missing Play Services is only logged;
        // startup goes on in both cases.
        try {
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        // Offline, the key is not validated and services start right away.
        if (!NetworkUtils.isOnline(ctx)) {
            getInstance().startServices(ctx, key);
        } else {
            MPApiKeyValidator.checkAPIKeyValidity(key, (error) -> onApiKeyValidated(ctx, key, error));
        }
    }

    private static void onApiKeyValidated(Context ctx, String key, MIError error) {
        if (error == null) {
            getInstance().startServices(ctx, key);
        } else {
            MPDataSetCacheManager.initialize(ctx);

            // A key that fails validation still starts the SDK when a cached dataset exists for
            // it. Otherwise ready listeners get the error and are kept, not cleared.
            if (MPDataSetCacheManager.getInstance().getDataSetByID(key) != null) {
                getInstance().startServices(ctx, key);
            } else {
                notifyReadyListeners(error, false);
                MPDebugLog.LogE("QuadaRix", "Invalid QuadaRix API key");
            }
        }
    }

    public static void removeLocationSourceOnStatusChangedListener(final MPLocationSourceOnStatusChangedListener listener) {
        if (listener == null) return;
        //
        QuadaRix quadaRix = instance;
        if (quadaRix != null && quadaRix.statusChangedListeners != null) {
            quadaRix.statusChangedListeners.remove(listener);
        }
    }

    /**
     * Removes location sources from the ones currently used by {@link QuadaRix}.
     *
     * @param locationSources The location sources to be removed.
     */
    public static void removeLocationSources(final List<MPLocationSource> locationSources, final OnResultReadyListener listener) {
        if (!DeveloperChecks.isSdkReady()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        if (locationSources.isEmpty()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"));
            }
            return;
        }

        List<MPLocationSource> sources = getInstance().locationService.getSources();
        List<MPLocationSource> copyOfSources = new ArrayList<>(sources);
        // Every source equal to a given one is removed. Example: [A, B, C] minus [B, D] leaves [A,
        // C] and is applied, while minus [D] changes nothing and reports NO SOURCES CHANGED.
        copyOfSources.removeAll(locationSources);

        if (copyOfSources.size() != sources.size()) {
            setLocationSourcesAsync(copyOfSources, listener);
        } else {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"));
            }
        }
    }

    public static void removeOnQuadaRixReadyListener(final OnQuadaRixReadyListener readyListener) {
        synchronized (readyListeners) {
            readyListeners.remove(readyListener);
        }
    }

    /**
     * Performs a reverse lookup of locations matching the given {@link MPPoint}.
     * Finds areas, rooms, floors, buildings and venues whose geometry contains the given point.
     *
     * @param point    The {@link MPPoint} to look up
     * @param listener The {@link OnGeoCodeResultReadyListener} notified with the result
     */
    public static void reverseGeoCode(final MPPoint point, final OnGeoCodeResultReadyListener listener) {
        BackgroundExecutor.postLocation(() -> resolveGeoCode(point, listener));
    }

    private static void resolveGeoCode(MPPoint point, OnGeoCodeResultReadyListener listener) {
        // A zero-size extent at the point narrows the candidates; containment is then checked
        // against each geometry.
        MPMapExtend rect = new MPMapExtend(point.getLatLng(), point.getLatLng());
        List<MPLocation> locations = getInstance().getLocationsInExtend(rect, Integer.MAX_VALUE);
        MPGeoCodeResult result = new MPGeoCodeResult();

        for (MPLocation location : locations) {
            if (location.getGeometry() != null && location.getGeometry().isInside(point.getLatLng())) {
                switch (location.getBaseType()) {
                    case AREA:
                        // A point floor index of Integer.MAX_VALUE lets areas, rooms and floors
                        // match on any floor. Buildings and venues ignore the floor.
                        if (point.getFloorIndex() != Integer.MAX_VALUE) {
                            if (point.getFloorIndex() == location.getFloorIndex()) {
                                result.getAreas().add(location);
                            }
                        } else {
                            result.getAreas().add(location);
                        }
                        break;
                    case ROOM:
                        if (point.getFloorIndex() != Integer.MAX_VALUE) {
                            if (point.getFloorIndex() == location.getFloorIndex()) {
                                result.getRooms().add(location);
                            }
                        } else {
                            result.getRooms().add(location);
                        }
                        break;
                    case FLOOR:
                        if (point.getFloorIndex() != Integer.MAX_VALUE) {
                            if (point.getFloorIndex() == location.getFloorIndex()) {
                                result.getFloors().add(location);
                            }
                        } else {
                            result.getFloors().add(location);
                        }
                        break;
                    case BUILDING:
                        result.getBuildings().add(location);
                        break;
                    case VENUE:
                        result.getVenues().add(location);
                        break;
                    default:
                        break;
                }
            }
        }

        // The listener is called on the background thread that ran the lookup.
        listener.onGeoCodeResultReady(result);
    }

    public static void setAuthToken(String newToken) {
        // An empty token is ignored and the previous one kept; a null token throws.
        if (!newToken.isEmpty()) {
            authToken = newToken;
        }
    }

    /**
     * Sets the current language.
     *
     * @param language The language identifier
     * @return true if the language was set, otherwise false
     */
    public static boolean setLanguage(final String language) {
        // null or empty returns false without reaching the language manager.
        if (!DeveloperChecks.checkCondition(!TextUtils.isEmpty(language), "Given value cannot be null or an empty string"))
            return false;
        //
        return LanguageManager.getInstance().setLanguage(language);
    }

    /**
     * Sets the location sources to use. Multiple sources can be set at the same time.
     *
     * @param locationSources List of source providers. Can contain one or more MPLocationSource objects.
     * @param listener        This callback will be notified when any error occurs, or when the sources were loaded successfully
     */
    public static void setLocationSources(final List<MPLocationSource> locationSources, final OnResultReadyListener listener) {
        if (!DeveloperChecks.isSdkReady()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        setLocationSourcesAsync(locationSources, listener);
    }

    /**
     * Sets the network options to be used in relation to the built-in networking tasks
     *
     * @param networkOptions The network options to be applied.
     */
    public static void setNetworkOptions(final MPNetworkOptions networkOptions) {
        UrlClient.setNetworkOptions(networkOptions);
    }

    /**
     * Sets the position provider whose positions will be passed to the position listeners
     *
     * @param positionProvider the MPPositionProvider, or null to remove it
     */
    public static void setPositionProvider(final MPPositionProvider positionProvider) {
        if (!DeveloperChecks.requireReady(QuadaRix::warnPositionNotInitialized)) return;
        //
        final QuadaRix quadaRix = getInstance();
        // Flag 128 tracks whether a provider is set. Listeners are taken off the provider set so
        // far, then registered on the new one.
        quadaRix.updatePositionListeners(false);
        quadaRix.positionProvider = positionProvider;
        if (positionProvider != null) {
            quadaRix.updatePositionListeners(true);
            quadaRix.statusFlags.setFlags(128);
        } else {
            quadaRix.statusFlags.clearFlags(128);
        }
    }

    /**
     * Synchronizes the QuadaRix content.
     *
     * @param listener The callback invoked when the synchronization is finished or failed
     * @return true if the synchronization process has begun, false otherwise
     */
    public static boolean synchronizeContent(OnSyncDataReadyListener listener) {
        if (!DeveloperChecks.isSdkReady()) return false;
        //
        MPDebugLog.LogI("QuadaRix", "synchronizeContent()");
        return getInstance().syncWithListener(false, listener);
    }

    static boolean isRunning() {
        // State -1 counts as not running.
        return getInstance().state > 0;
    }

    static boolean hasSynchronizeContentBeenCalled() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnSyncCalledNotInitialized)) return false;
        final int currentState = getInstance().state;
        // True for every state above 4.
        return (currentState != -1 &&
                currentState != 0 &&
                currentState != 1 &&
                currentState != 2 &&
                currentState != 3 &&
                currentState != 4);
    }

    static boolean isSynchronizingContent() {
        if (!DeveloperChecks.requireReady(QuadaRix::warnSyncingNotInitialized)) return false;
        return (getInstance().state == 6);
    }

    static boolean hasInitializationFailed() {
        return getInstance().state == -1;
    }

    static boolean isOnline() {
        // Returns true before initialization; otherwise reports whether the device is online.
        if (!DeveloperChecks.requireReady(QuadaRix::warnOnlineNotInitialized)) return true;

        return NetworkUtils.isOnline(null);
    }

    static boolean isSynchronizing() {
        if (!DeveloperChecks.isSdkReady()) return false;
        //
        return (getInstance().state == 3);
    }

    final synchronized boolean isTerminating() {
        return statusFlags.isTerminating();
    }

    private String resolveDataKey() {
        if (TextUtils.isEmpty(apiKey) && MPDebugLog.isDeveloperMode()) {
            throw new IllegalStateException("iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!");
        }

        return apiKey;
    }

    private void continueSyncAfterLoad(int state, OnSyncDataReadyListener listener, MIError error) {
        continueSynchronizeContent(state, listener);
    }

    /**
     * Continues sync after having loaded a new Solution or if the sync process was interrupted
     */
    private void continueSynchronizeContent(final int state, OnSyncDataReadyListener listener) {
        MPDebugLog.LogI("QuadaRix", "continueSynchronizeContent() state:" + state);

        if (listener != null) {
            addSyncListener(listener);
        }

        statusFlags.clearFlags(64);

        // The selection is cleared on the main looper and the filter is reset on the calling
        // thread; the sync itself then starts on the I/O executor.
        final MapControl mapControl = getInstance().getFirstMapControl();
        if (mapControl != null) {
            BackgroundExecutor.postMainLooper(() -> mapControl.deSelectLocation());
            mapControl.getFilterController().reset();
        }
        BackgroundExecutor.postInputOutput(this::finishContinueSync);
    }

    private void finishContinueSync() {
        beginSync();
        // Set after beginSync returns, so onDataSetCacheUpdated will not start a second sync.
        contentSynced = true;
        MPDebugLog.LogI("QuadaRix", "continueSynchronizeContent() done");
    }

    final void beginSync() {
        if (this.isTerminating()) {
            return;
        }

        // State 6 is set without notifying listeners; syncWithListener rejects calls while in it.
        transitionState(6, null, false);
        // A new list replaces initErrors for this pass. runLoadingSteps gets null as the venue.
        initErrors = new ArrayList<>(2);
        solutionLoadStep((error) -> runLoadingSteps(null, error));
    }

    final synchronized void addStateListener(final QuadaRixStateListener listener) {
        // Remove then add, so a listener is held once and moves to the end.
        if (stateListeners == null) {
            stateListeners = new ArrayList<>(2);
        }
        //
        stateListeners.remove(listener);
        stateListeners.add(listener);
    }

    final void applyLocationSources(boolean onMainThread, List<MPLocationSource> locationSources, final OnResultReadyListener stateCallback) {
        setLocationSourcesInternal(locationSources, (error) -> notifyLocationSourcesResult(stateCallback, onMainThread, error));
    }

    /**
     * Sets or updates the location sources currently used by QuadaRix.
     *
     * @param locationSources List of the location sources to be set.
     * @param stateCallback   This callback will be notified when any error occurs, or when the sources were set successfully
     */
    final void setLocationSourcesInternal(final List<MPLocationSource> locationSources, final OnResultReadyListener stateCallback) {
        if (locationService == null) {
            locationService = new LocationRepository();
        }

        // The observer is created once and reused by every later call.
        if (locationsObserver == null) {

            locationsObserver = new MPLocationsObserver() {

                private void notifyStatus(MPLocationSourceStatus status, MPLocationSource locationSource, OnResultReadyListener callback) {
                    final QuadaRix indoors = QuadaRix.this;
                    final int sourceId = locationSource.getSourceId();
                    // Status changes arrive here on the main thread; listener lists are read under
                    // the instance monitor.
                    synchronized (indoors) {
                        final ArrayList<StatusListener> listeners = indoors.locationListeners;
                        if (listeners != null) {
                            for (StatusListener listener : listeners) {
                                if (listener != null) {
                                    listener.onStatusChanged(status);
                                }
                            }
                        }
                        ArrayList<MPLocationSourceOnStatusChangedListener> statusListeners = indoors.statusChangedListeners;
                        if (statusListeners != null) {
                            for (MPLocationSourceOnStatusChangedListener providerChangedListener : statusListeners) {
                                providerChangedListener.onStatusChanged(status, sourceId);
                            }
                        }
                    }

                    // Only the built-in source completes the callback: AVAILABLE as success,
                    // UNAVAILABLE as a network error. Other statuses and other sources leave it
                    // uncalled.
                    if (locationSource instanceof MPQuadaRixLocationSource) {
                        if (status == MPLocationSourceStatus.AVAILABLE && callback != null) {
                            callback.onResultReady(null);
                        } else if (status == MPLocationSourceStatus.UNAVAILABLE && callback != null) {
                            callback.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                        }
                    }
                }

                @Override
                public final void onLocationsDeleted(List<MPLocation> locations, MPLocationSource locationSource) {
                    if (locations != null) {
                        QuadaRix indoors = QuadaRix.this;
                        locationSource.getSourceId();
                        synchronized (indoors) {
                            ArrayList<StatusListener> listeners = indoors.locationListeners;
                            if (listeners != null) {
                                for (StatusListener listener : listeners) {
                                    if (listener != null) {
                                        listener.onUpdate();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public final void onLocationsUpdated(List<MPLocation> locations, MPLocationSource locationSource) {
                    if (locations != null) {
                        QuadaRix indoors = QuadaRix.this;
                        locationSource.getSourceId();
                        synchronized (indoors) {
                            ArrayList<StatusListener> listeners = indoors.locationListeners;
                            if (listeners != null) {
                                for (StatusListener listener : listeners) {
                                    if (listener != null) {
                                        listener.onLocationsChanged(locations);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public final void onStatusChanged(MPLocationSourceStatus status, MPLocationSource locationSource) {
                    // Through the location thread, so the repository has taken in the locations
                    // the source reported before this status.
                    BackgroundExecutor.postLocation(() -> BackgroundExecutor.postMain(() -> notifyStatus(status, locationSource, stateCallback)));
                }
            };
        }

        final LocationRepository repository = locationService;
        if (repository == null) return;

        // The flags follow the list passed in, not the sources the repository ends up with.
        repository.setLocationSources(locationSources, locationsObserver, error -> {
            reportLocationSourceStatus(locationSources, error);
            stateCallback.onResultReady(error);
        });
    }

    final boolean syncWithListener(final boolean load, OnSyncDataReadyListener listener) {
        final int currentState = state;
        String warning = null;
        MIError error = null;
        // States -1, 0 and 6 fail at once with an error. States 1 to 3 only set a warning and go
        // on, and that warning is not logged, because logging needs both a warning and an error.
        switch (currentState) {
            case -1:
                warning = "synchronizeContent: QuadaRix has failed initialization with the current API key (state = STATE_DATA_SYNCHRONIZATION_ERROR)";
                error = new MIError(MIError.INVALID_API_KEY, "QuadaRix" + ".synchronizedContent() called with invalid API key");
                break;
            case 0:
                warning = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)";
                error = new MIError(MIError.UNKNOWN_ERROR, "QuadaRix" + ".synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
                break;
            case 1:
            case 2:
            case 3:
                warning = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done...";
                break;
            case 6:
                warning = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)";
                error = new MIError(MIError.UNKNOWN_ERROR, "QuadaRix" + ".synchronizeContent() called while the previous call to synchronizeContent() didn't finish");
                break;
            default:
                break;
        }
        if ((warning != null) && (error != null)) {
            MPDebugLog.LogW("QuadaRix", warning);
            if (listener != null) {
                listener.onSyncReady(error);
            }
            return false;
        }

        // During a language change the request is deferred and true is returned. The listener is
        // told later through onSyncFinished.
        if (!load && languageChanging) {
            pendingResultListener = (error2) -> onSyncFinished(listener, error2);
            return true;
        }

        // Outside states 2 and 3 the solution is reloaded first. In states 2 or 3 the state moves
        // to 3 without notifying, and the sync waits for state 4 through stateChangeListener. That
        // listener is removed before it is added, so it is registered only once.
        if (currentState != 2 && currentState != 3) {
            if (!load) {
                solutionLoadStep((error2) -> continueSyncAfterLoad(currentState, listener, error2));
            } else {
                continueSynchronizeContent(currentState, listener);
            }
        } else {
            transitionState(3, null, false);
            syncReadyListener = listener;
            QuadaRixStateListener stateToReset = stateChangeListener;
            //
            synchronized (this) {
                if (stateListeners != null) {
                    stateListeners.remove(stateToReset);
                    if (stateListeners.isEmpty()) {
                        stateListeners = null;
                    }
                }
            }

            addStateListener(stateChangeListener);
        }

        return true;
    }

    private void onSyncFinished(OnSyncDataReadyListener listener, MIError error) {
        // languageChanging is already false here, so this call does not defer again.
        syncWithListener(false, listener);
        pendingResultListener = null;
    }

    final void scheduleLocationTypesUpdate() {
        // Location types are copied from the current solution on a background thread.
        BackgroundExecutor.execute(this::updateLocationTypes);
    }

    private void updateLocationTypes() {
        if (locationService != null && getCurrentSolution() != null && getCurrentSolution().getTypes() != null) {
            locationService.setPoiTypes(getCurrentSolution().getTypes());
        }
    }

    final MPVenueCollection getCurrentVenueCollection() {
        if (!isTerminating() && venueLoader != null) {
            return venueLoader.getFromMemory();
        }
        StringBuilder builder = StringBuilders.of("Trying to get VenueCollection when: isTerminating(): ");
        boolean terminating = isTerminating();
        MPDebugLog.LogE("QuadaRix", builder.append(terminating).append(" and mVenueLoader null: ").append(venueLoader == null).toString());
        return null;
    }

    public static void getAuthenticationDetails(String apiBaseUrl, OnAuthDetailsReadyListener listener) {
        // The listener gets null details when the gateway fetch fails.
        UrlClient.fetchGateway(apiBaseUrl, (error) -> onAuthDetailsReady(listener, error));
    }

    public interface OnAPIKeyErrorListener {
        void onAPIKeyError();
    }

}
