package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPVisibleRegion;
import com.quadarix.livedata.ActiveLiveDataModel;
import com.quadarix.livedata.AvailabilityProperty;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.LiveUpdate;
import com.quadarix.livedata.MPLiveTopic;
import com.quadarix.livedata.OccupancyProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks live data subscriptions per domain type. A null topic list means the domain is not
 * subscribed. A non-null list, even an empty one, means it is. Topics are recomputed on camera
 * idle from the buildings, floor and locations in view. A domain with a listener set gets its
 * updates through that listener instead of a badge.
 */
final class LiveDataSubscriber {

    private static final int badgeColor = Color.parseColor("#ad5f00");
    private final MapStateAccess dataRefresher;
    private final MapControlAccess cameraMonitor;

    // Holds the QuadaRix dataset ID.
    private static String dataSetId;
    private int floorIndex;
    // Lists containing the various types of domain types to which a subscription can be made.
    private ArrayList availabilityTopics = null;
    private ArrayList occupancyTopics = null;
    private ArrayList positionTopics = null;
    private ArrayList temperatureTopics = null;
    private ArrayList countTopics = null;
    private ArrayList co2Topics = null;
    private ArrayList humidityTopics = null;
    // Used when subscribing to all domain types at the same time. This creates all or most of the
    // available topics needed to be subscribed, in order to receive any sort of information about
    // our building/locations.
    private ArrayList allTopics = null;
    // Holds the reference to the listener that is set to listen for live updates regarding a
    // specific domain type. The code in this class checks for and creates/removes the appropriate
    // topics based on the whether or not the listener for a specific domain type is set or not.
    // Holds the reference to the listener that is set to listen for availability updates.
    private OnLiveLocationUpdateListener availabilityListener = null;
    // Holds the reference to the listener that is set to listen for occupancy updates.
    private OnLiveLocationUpdateListener occupancyListener = null;
    // Holds the reference to the listener that is set to listen for position updates.
    private OnLiveLocationUpdateListener positionListener = null;
    // Holds the reference to the listener that is set to listen for temperature updates.
    private OnLiveLocationUpdateListener temperatureListener = null;
    // Holds the reference to the listener that is set to listen for count updates.
    private OnLiveLocationUpdateListener countListener = null;
    // Holds the reference to the listener that is set to listen for CO2 updates.
    private OnLiveLocationUpdateListener co2Listener = null;
    // Holds the reference to the listener that is set to listen for relative humidity updates.
    private OnLiveLocationUpdateListener humidityListener = null;

    // Holds MPBuilding(s) that are again used to create topics with the floor ID and the building
    // ID. For this to happen, a simple floor ID is not enough. The building ID also needs to be
    // added.
    private List<MPBuilding> buildings = new ArrayList<>();
    // Holds the data model containing all necessary data about the various types of live data
    // related topics connected to this applications QuadaRix dataset.
    private ActiveLiveDataModel liveDataModel = null;

    // Represents the active state of the LiveDataSubscriber. If this is false, no topics are going
    // to be created/updated.
    private boolean active = false;

    private final ArrayList pendingLocations = new ArrayList<>();

    /**
     * Used only when offline use is not allowed. The model is fetched once a Wi-Fi or cellular
     * network becomes available.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        /**
         * The model is then set and the liveDataSubscriber is configured to active state. In this
         * fashion, we make sure the LiveDataSubscriber is only set to active when it is certain
         * that there is a data model ready to establish updates on topics, if needed.
         *
         * @param model - holds a reference to a LiveDataModel consisting of all of the applications
         *              details related to the live data provided for this QuadaRix dataset.
         */
        private synchronized void onModelAvailable(ActiveLiveDataModel model) {
            // Only the first fetch to complete is taken; the callback is unregistered then.
            if (active) {
                return;
            }
            // Unregister again, it's no longer needed - the model is fetched
            if (QuadaRix.getContext() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            // Set the model & mark the subscriber as active; the domains subscribed meanwhile get
            // their topics now.
            liveDataModel = model;
            active = true;
            onCameraIdle();
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            // Every onAvailable call starts a fetch. The callback is unregistered only after a
            // model arrives, so several fetches may start before that; the first to complete wins.
            liveDataManager.getActiveLiveData(this::onModelAvailable);
        }
    };

    private final LiveDataManager liveDataManager = LiveDataManager.getInstance();

    /**
     * Creates an instance of this class.
     *
     * @param cameraMonitor Gives access to the current map state
     * @param dataRefresher Gives the locations on the map and refreshes their markers
     * @param mapEventRegistrar A way to register for camera events and location updates on the map
     */
    LiveDataSubscriber(MapControlAccess cameraMonitor, MapStateAccess dataRefresher, MapControlDelegate mapEventRegistrar) {
        if (QuadaRix.getDataSet() != null) {
            dataSetId = QuadaRix.getDataSet().getId();
        }

        // dataSetId is static and may be unset at construction. It is refreshed each time
        // QuadaRix reports ready.
        QuadaRix.addOnQuadaRixReadyListener(LiveDataSubscriber::updateDataSetId);

        this.cameraMonitor = cameraMonitor;
        this.mapEventRegistrar = mapEventRegistrar;
        this.dataRefresher = dataRefresher;

        // When online, the model is requested at once. Otherwise the request waits
        // for a network matching either transport type.
        if (QuadaRix.isOnline()) {
            liveDataManager.getActiveLiveData(LiveDataSubscriber.this::setLiveDataModel);
        } else {
            if (QuadaRix.getContext() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
        }

        // Listeners are registered immediately. Refreshes do nothing until the subscriber becomes
        // active.
        registerListeners();
    }

    /**
     * The error is ignored. The id is taken whenever a dataset exists.
     */
    private static void updateDataSetId(MIError error) {
        if (QuadaRix.getDataSet() != null) {
            dataSetId = QuadaRix.getDataSet().getId();
        }
    }

    /**
     * This method ensures that the list of Live Topics for which the application is currently
     * subscribed is refreshed. It also sets the buildings and floor index and applies live badges
     * to the locations on the map that have a marker. If every domain type of the model has a
     * subscription, all topics are combined into a single 'any' list and updated together.
     * Otherwise, the combined topics are unsubscribed and the topics of each subscribed domain
     * type that the model supports are updated. One refresh runs at a time.
     */
    private synchronized void refreshLiveTopics() {

        MapControlState state = this.cameraMonitor.getMapState();
        MPLatLngBounds bounds = state.getCameraState().getVisibleBounds();
        // Nothing happens, badges included, until buildings are loaded, the map reports visible
        // bounds, and a live data model has made the subscriber active.
        if (QuadaRix.getBuildings() != null && bounds != null && active) {
            this.buildings = QuadaRix.getBuildings().getBuildingsInBounds(bounds);
            this.floorIndex = state.getFloor();

            // Iterates a copy, so changes to the refresher's list during badging do not affect
            // this loop.
            List<MPLocation> locations = new ArrayList<>(this.dataRefresher.getLocations());

            for (MPLocation location : locations) {
                if (location != null && location.getMarkerBitmap() != null) {
                    this.applyLiveBadge(location);
                    this.pendingLocations.remove(location);
                }
            }

            // A domain counts as subscribed when its topic list is non-null, even if the list is
            // empty.
            int currentSubscriptions = 0;
            if (this.availabilityTopics != null) {
                currentSubscriptions++;
            }

            if (this.positionTopics != null) {
                currentSubscriptions++;
            }

            if (this.occupancyTopics != null) {
                currentSubscriptions++;
            }

            if (this.temperatureTopics != null) {
                currentSubscriptions++;
            }

            if (this.countTopics != null) {
                currentSubscriptions++;
            }

            if (this.co2Topics != null) {
                currentSubscriptions++;
            }

            if (this.humidityTopics != null) {
                currentSubscriptions++;
            }

            // The match compares counts only. For example, three subscribed domains against a
            // model with three domain types take this path, whichever types those are.
            if (this.liveDataModel != null && this.liveDataModel.getDomainTypes().size() == currentSubscriptions) {
                // The combined list is built when this branch is entered without one. Each
                // per-domain list is cleared rather than nulled, so it still counts as subscribed
                // on the next refresh and this branch keeps being taken.
                if (this.allTopics == null) {
                    this.allTopics = new ArrayList();
                    if (this.availabilityTopics != null) {
                        this.allTopics.addAll(this.availabilityTopics);
                        this.availabilityTopics.clear();
                    }

                    if (this.occupancyTopics != null) {
                        this.allTopics.addAll(this.occupancyTopics);
                        this.occupancyTopics.clear();
                    }

                    if (this.positionTopics != null) {
                        this.allTopics.addAll(this.positionTopics);
                        this.positionTopics.clear();
                    }

                    if (this.temperatureTopics != null) {
                        this.allTopics.addAll(this.temperatureTopics);
                        this.temperatureTopics.clear();
                    }

                    if (this.countTopics != null) {
                        this.allTopics.addAll(this.countTopics);
                        this.countTopics.clear();
                    }

                    if (this.co2Topics != null) {
                        this.allTopics.addAll(this.co2Topics);
                        this.co2Topics.clear();
                    }

                    if (this.humidityTopics != null) {
                        this.allTopics.addAll(this.humidityTopics);
                        this.humidityTopics.clear();
                    }

                }

                // "any" topics are built without a domain type, so one topic per building floor or
                // location covers every domain.
                this.updateTopics("any", this.allTopics, locations);
            } else if (this.active) {
                // The combined topics stand for every domain, so they go once a domain is
                // unsubscribed; they are built again when all are subscribed again, taking in the
                // per-domain topics made meanwhile, which updateTopics then unsubscribes.
                if (this.allTopics != null) {
                    for (Object topic : this.allTopics) {
                        this.liveDataManager.unsubscribeTopic((MPLiveTopic) topic);
                    }
                    this.allTopics = null;
                }
                // Otherwise, each subscribed domain is refreshed only if the model lists that
                // domain type.
                if (this.liveDataModel != null && this.liveDataModel.getDomainTypes() != null) {
                    if (this.availabilityTopics != null && this.liveDataModel.getDomainTypes().contains("availability")) {
                        this.updateTopics("availability", this.availabilityTopics, locations);
                    }

                    if (this.occupancyTopics != null && this.liveDataModel.getDomainTypes().contains("occupancy")) {
                        this.updateTopics("occupancy", this.occupancyTopics, locations);
                    }

                    if (this.positionTopics != null && this.liveDataModel.getDomainTypes().contains("position")) {
                        this.updateTopics("position", this.positionTopics, locations);
                    }

                    if (this.temperatureTopics != null && this.liveDataModel.getDomainTypes().contains("temperature")) {
                        this.updateTopics("temperature", this.temperatureTopics, locations);
                    }

                    if (this.countTopics != null && this.liveDataModel.getDomainTypes().contains("count")) {
                        this.updateTopics("count", this.countTopics, locations);
                    }

                    if (this.co2Topics != null && this.liveDataModel.getDomainTypes().contains("co2")) {
                        this.updateTopics("co2", this.co2Topics, locations);
                    }

                    if (this.humidityTopics != null && this.liveDataModel.getDomainTypes().contains("humidity")) {
                        this.updateTopics("humidity", this.humidityTopics, locations);
                    }
                }
            }
        }
    }

    private void refreshMarkers() {
        this.dataRefresher.refreshMap();
    }

    private final MapControlDelegate mapEventRegistrar;

    // Listens for camera events, received live updates and location updates on the map.
    private void registerListeners() {
        mapEventRegistrar.addCameraEventListener(LiveDataSubscriber.this::onCameraEvent);

        liveDataManager.setOnReceivedLiveUpdateListener(LiveDataSubscriber.this::onLiveTopicUpdate);

        mapEventRegistrar.setOnWillUpdateLocationsOnMap(LiveDataSubscriber.this::updateLocationBadges);
    }


    final void onCameraIdle() {
        this.onCameraEvent(MPCameraEvent.IDLE);
    }

    /**
     * Unsubscribes every topic of the domain, nulls its list to mark it unsubscribed, and clears
     * its listener. The listener is cleared even if the domain had no list. Unknown types change
     * nothing.
     */
    private void unsubscribeDomain(String domainType) {
        switch (domainType) {
            case "availability":
                if (this.availabilityTopics != null) {
                    Iterator topicIterator = this.availabilityTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.availabilityTopics = null;
                }

                this.availabilityListener = null;
                break;
            case "occupancy":
                if (this.occupancyTopics != null) {
                    Iterator topicIterator = this.occupancyTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.occupancyTopics = null;
                }

                this.occupancyListener = null;
                break;
            case "co2":
                if (this.co2Topics != null) {
                    Iterator topicIterator = this.co2Topics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.co2Topics = null;
                }

                this.co2Listener = null;
                break;
            case "position":
                if (this.positionTopics != null) {
                    Iterator topicIterator = this.positionTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.positionTopics = null;
                }

                this.positionListener = null;
                break;
            case "temperature":
                if (this.temperatureTopics != null) {
                    Iterator topicIterator = this.temperatureTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.temperatureTopics = null;
                }

                this.temperatureListener = null;
                break;
            case "count":
                if (this.countTopics != null) {
                    Iterator topicIterator = this.countTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.countTopics = null;
                }

                this.countListener = null;
                break;
            case "humidity":
                if (this.humidityTopics != null) {
                    Iterator topicIterator = this.humidityTopics.iterator();

                    while (topicIterator.hasNext()) {
                        MPLiveTopic topic = (MPLiveTopic) topicIterator.next();
                        this.liveDataManager.unsubscribeTopic(topic);
                    }

                    this.humidityTopics = null;
                }

                this.humidityListener = null;
        }

    }

    /**
     * Stores the fetched live data model, marks the subscriber as active and refreshes the topics.
     *
     * @param model The Model containing all the live data stored in the MPApplication
     */
    private void setLiveDataModel(ActiveLiveDataModel model) {
        this.liveDataModel = model;
        this.active = true;
        // The domains subscribed while the model was fetched get their topics now.
        this.onCameraIdle();
    }

    /**
     * Passes the location of a received live update to the listener of the topic's domain type.
     *
     * @param topic The topic the update was received on
     * @param update The received live update
     */
    private void onLiveTopicUpdate(MPLiveTopic topic, LiveUpdate update) {
        // Updates for ids with no known location are dropped. The location keeps the latest
        // update of each domain type. Only the listener of the topic's own domain is notified.
        // With no listener, the location waits in the pending cache, which hands it to
        // updateLocationBadges when the next render finds it on the map.
        MPLocation location = QuadaRix.getLocationById(update.getId());
        if (location != null) {
            location.setLiveUpdate(topic.getDomainType(), update);
            if (!this.hasListener(topic.getDomainType())) {
                PendingLocationCache.getInstance().cacheLocations(Collections.singletonList(location));
                (new Handler(Looper.getMainLooper())).post(() -> LiveDataSubscriber.this.refreshMarkers());
                return;
            }

            if (topic.getDomainType().equals("occupancy") && this.occupancyListener != null) {
                this.occupancyListener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("availability") && this.availabilityListener != null) {
                this.availabilityListener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("position") && this.positionListener != null) {
                this.positionListener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("temperature") && this.temperatureListener != null) {
                this.temperatureListener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("count") && this.countListener != null) {
                this.countListener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("co2") && this.co2Listener != null) {
                this.co2Listener.onLocationReceivedLiveUpdate(location);
                return;
            }

            if (topic.getDomainType().equals("humidity") && this.humidityListener != null) {
                this.humidityListener.onLocationReceivedLiveUpdate(location);
            }
        }
    }

    /**
     * Applies live badges to the locations that have live updates and refreshes the markers if any
     * of them is visible.
     *
     * @param locations The locations about to be updated on the map
     */
    private void updateLocationBadges(List locations) {
        // Badges every location that has live updates. A marker refresh is scheduled only if at
        // least one such location is currently visible.
        boolean refreshMarkerIcons = false;

        for (Object mpLocation : locations) {
            if (!((MPLocation) mpLocation).getLiveUpdates().isEmpty()) {
                this.applyLiveBadge((MPLocation) mpLocation);
                // Requires getLocationList to return an ArrayList. Any other List type fails
                // this cast.
                if (((ArrayList) this.dataRefresher.getLocationList()).contains((MPLocation) mpLocation)) {
                    refreshMarkerIcons = true;
                }
            }
        }

        if (refreshMarkerIcons) {
            (new Handler(Looper.getMainLooper())).postDelayed(() -> LiveDataSubscriber.this.refreshMarkers(), 50L);
        }
    }

    private void onCameraEvent(MPCameraEvent event) {
        if (event == MPCameraEvent.IDLE) {
            // Only IDLE triggers a refresh, and it runs through BackgroundExecutor rather than on
            // the caller's thread.
            BackgroundExecutor.execute(() -> LiveDataSubscriber.this.refreshLiveTopics());
        }
    }

    /**
     * Builds a live data badge from the location's live updates, scaled by the icon size of its
     * display rule, and attaches it to the location.
     *
     * @param location - The location holding the live data to be fetched
     */
    private void applyLiveBadge(MPLocation location) {

        // Without a display rule, or a rule for this location, no badge is made and any earlier
        // badge stays.
        if (QuadaRix.getInstance().getDisplayRuleRef().get() == null) {
            return;
        }
        MPDisplayRule rule = QuadaRix.getInstance().getDisplayRuleRef().get().findLocationRule(location);
        if (rule == null) {
            return;
        }

        int scaledWidth = 30;
        int scaledHeight = 30;
        // We determine whether to use the icon size from the display rule or from the default SDK
        // values.
        if (rule.getIconWidthPx() != null && rule.getIconHeightPx() != null) {
            // The badge is half the rule's icon size, but never under 30 px. For example, an 80x40
            // icon gives a 40x30 badge.
            scaledWidth = Math.max(rule.getIconWidthPx() / 2, 30);
            scaledHeight = Math.max(rule.getIconHeightPx() / 2, 30);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(28);
        textPaint.setTypeface(Typeface.createFromFile("/system/fonts/DroidSans.ttf"));
        textPaint.setColor(Color.WHITE);

        // Getting the value for occupancy and availability based on if someone is listening or not.
        LiveUpdate updateOcp = null;
        LiveUpdate updateAv = null;
        // A domain that has a listener is left out of the badge; its updates go to the listener.
        if (!this.hasListener("occupancy")) {
            updateOcp = location.getLiveUpdate("occupancy");
        }

        if (!this.hasListener("availability")) {
            updateAv = location.getLiveUpdate("availability");
        }


        Bitmap badge = null;
        // With both occupancy and availability: available and empty gives an available badge;
        // available with people gives a people count; unavailable with fewer than one person gives
        // the count; unavailable with people gives an unavailable badge.
        if (updateOcp != null && updateAv != null) {
            // If we have both occupancy and availability, the badge depends on both.
            AvailabilityProperty availability = updateAv.getAvailabilityProperty();
            OccupancyProperty occupancy = updateOcp.getOccupancyProperties();
            if (availability.isAvailable()) {
                if (occupancy.getNoOfPeople() < 1) {
                    badge = MPLiveBadge.getAvailabilityBadge(scaledWidth, scaledHeight, true);
                } else {
                    badge = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), textPaint, LiveDataSubscriber.badgeColor);
                }
            } else {
                if (occupancy.getNoOfPeople() < 1) {
                    badge = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), textPaint, LiveDataSubscriber.badgeColor);
                } else {
                    badge = MPLiveBadge.getAvailabilityBadge(scaledWidth, scaledHeight, false);
                }
            }
        } else if (updateOcp != null) {
            badge = MPLiveBadge.getNaturalNumericBadge(updateOcp.getOccupancyProperties().getNoOfPeople(), textPaint, null);
        } else if (updateAv != null) {
            badge = MPLiveBadge.getAvailabilityBadge(scaledWidth, scaledHeight, updateAv.getAvailabilityProperty().isAvailable());
        } else {
            // Reached only when neither occupancy nor availability yields an update. At most one
            // badge is shown, in the order temperature, CO2, humidity, count.
            LiveUpdate updateT = null;
            LiveUpdate updateC = null;
            LiveUpdate updateCO2 = null;
            LiveUpdate updateH = null;
            if (!this.hasListener("temperature")) {
                updateT = location.getLiveUpdate("temperature");
            }

            if (!this.hasListener("count")) {
                updateC = location.getLiveUpdate("count");
            }

            if (!this.hasListener("co2")) {
                updateCO2 = location.getLiveUpdate("co2");
            }

            if (!this.hasListener("humidity")) {
                updateH = location.getLiveUpdate("humidity");
            }

            if (updateT != null) {
                badge = MPLiveBadge.getTextBadge(updateT.getTemperatureProperty().getLocalizedString(), textPaint, null);
            } else if (updateCO2 != null) {
                badge = MPLiveBadge.getTextBadge(Double.toString(updateCO2.getCO2Property().getPPM()), textPaint, null);
            } else if (updateH != null) {
                badge = MPLiveBadge.getTextBadge(updateH.getHumidityProperty().getRelativeHumidityString(), textPaint, null);
            } else if (updateC != null) {
                badge = MPLiveBadge.getNaturalNumericBadge(updateC.getCountProperty().getCount(), textPaint, null);
            }
        }

        // With no usable update, the location's existing badge is left unchanged.
        if (badge != null) {
            location.setLiveBadge(new AlignedLayer(badge, MPAlign.LEFT_BOTTOM));
        }
    }

    /**
     * Here we determine whether a topic created with live data objects already exists or if it is
     * something new. New topics are subscribed, and topics that are no longer present are
     * unsubscribed.
     * <p>
     * Topics are created with the building ID and floor ID of each building in view whose floor
     * covers enough of the visible area, and with the location ID of each given location.
     *
     * @param domainType Holds domainType, which is used for identifying the topics in which the
     *                   subscription is to be performed
     * @param topics     Holds a list of the currently active topics on which the app is subscribing
     *                   to updates
     * @param locations  Holds a list of the currently visible locations on the map holding active
     *                   live updates
     */
    private synchronized void updateTopics(String domainType, List<MPLiveTopic> topics, List<MPLocation> locations) {
        // Diffs the wanted topics against the held list. Held topics no longer wanted are
        // unsubscribed. Wanted topics already held are kept untouched, and only new ones are
        // subscribed. The held list is modified in place, so the caller's field reflects the
        // result. Synchronized because refreshes run via BackgroundExecutor and may overlap.
        ArrayList currentTopics = new ArrayList();
        MPVisibleRegion visibleRegion = null;

        try {
            // The projection call can throw IllegalStateException. Then visibleRegion stays null, no
            // building or floor topics are made, and only location topics are produced.
            visibleRegion = this.cameraMonitor.getMapState().getCameraState().getProjection().getVisibleRegion();
        } catch (IllegalStateException exception) {
            MPDebugLog.LogE("e1", "IllegalStateException caught: " + exception.getMessage());
        }

        if (visibleRegion != null) {
            List corners = new ArrayList();
            corners.add(visibleRegion.farLeft);
            corners.add(visibleRegion.farRight);
            corners.add(visibleRegion.nearRight);
            corners.add(visibleRegion.nearLeft);
            double area = 0.0;
            MPLatLng lastPoint;
            // Spherical polygon area of the four visible corners. Each edge adds 2*atan2 of terms
            // built from the tangent of half the colatitude at both ends. The loop starts from the
            // last corner so the edge from last back to first is included.
            if (corners.size() >= 3) {
                // Computes the area of the visible region, starting from its last corner.
                lastPoint = (MPLatLng) corners.get(corners.size() - 1);
                // Colatitude: 1.5707963267948966 is pi/2, so a corner at latitude 0 gives pi/2 and
                // one at the north pole gives 0.
                double lat = 1.5707963267948966 - Math.toRadians(lastPoint.getLat());
                double prevTan = Math.tan(0.5 * lat);
                double lng = Math.toRadians(lastPoint.getLng());
                double prevLng = lng;
                for (Object point : corners) {
                    lastPoint = (MPLatLng) point;
                    lat = 1.5707963267948966 - Math.toRadians(lastPoint.getLat());
                    double tan = Math.tan(0.5 * lat);
                    lng = Math.toRadians(lastPoint.getLng());

                    double e = prevTan * tan;
                    area += 2.0D * Math.atan2(e * Math.sin(lng - prevLng), 1.0D + e * Math.cos(lng
                        - prevLng));

                    prevTan = tan;
                    prevLng = lng;
                }

                // The accumulated value is a signed angle on the unit sphere. Multiplying by the
                // squared radius gives the area in the squared unit of that radius.
                area *= 4.0589755678081E13D; // Earth radius squared
            }
            // The sign depends on whether the corners run clockwise or counter-clockwise, so only
            // the magnitude is used.
            area = Math.abs(area);

            List checkBuildings = new ArrayList(this.buildings);
            // Get an iterator
            Iterator buildingItr = checkBuildings.iterator();
            while (buildingItr.hasNext()) {
                MPFloor indexedFloor;
                MPBuilding building = (MPBuilding) buildingItr.next();
                MPFloor floor = building.getFloorByIndex(this.floorIndex);
                // A floor topic is made only if the floor geometry covers at least 5% of the
                // visible area. For example, a visible area of 10,000 gives a threshold of 500, in
                // whatever units the two areas share.
                if (floor != null && floor.getGeometry().getArea() >= 0.05D * area) {
                    LiveTopicCriteria topic = null;
                    // The floor is looked up again through the index map. If that yields null, no
                    // topic is added for this building.
                    indexedFloor = building.getFloorsByIndex().get(this.floorIndex);
                    if (indexedFloor != null) {
                        if (domainType.equals("any")) {
                            topic = LiveTopicCriteria.getBuilder(dataSetId)
                                .setBuildingId(building.getId()).setFloorId(indexedFloor.getFloorId()).build();
                        } else {
                            topic = LiveTopicCriteria.getBuilder(dataSetId).setBuildingId(building
                                .getId()).setFloorId(indexedFloor.getFloorId()).setDomainType(domainType).build();
                        }
                    }

                    if (topic == null) {
                        continue;
                    }
                    currentTopics.add(topic);
                }
            }
        }

        // Every non-null location gets a location topic, whether or not it currently has live
        // data.
        for (MPLocation location : locations) {
            if (location == null) {
                continue;
            }

            LiveTopicCriteria topic = null;
            if (domainType.equals("any")) {
                topic = LiveTopicCriteria.getBuilder(dataSetId).setLocationId(location.getLocationId()).build();
            } else {
                topic = LiveTopicCriteria.getBuilder(dataSetId).setLocationId(location.getLocationId()).setDomainType(domainType).build();
            }

            currentTopics.add(topic);
        }

        List topicsToUnsubscribe = new ArrayList();

        // Matching relies on equals between the built LiveTopicCriteria and the held MPLiveTopic
        // objects. A held topic found here is dropped from currentTopics so it is not subscribed
        // twice.
        for (Object topic : topics) {
            if (!currentTopics.contains((MPLiveTopic) topic)) {
                topicsToUnsubscribe.add((MPLiveTopic) topic);
            } else {
                currentTopics.remove((MPLiveTopic) topic);
            }
        }

        if (topicsToUnsubscribe.size() > 0) {
            LogEventBuilder event = LogEventBuilder.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STOPPED).putParameter("domain_type", domainType);
            LogManager.getInstance().addEntry(event);
        }

        for (Object staleTopic : topicsToUnsubscribe) {
            this.liveDataManager.unsubscribeTopic((MPLiveTopic) staleTopic);
        }

        topics.removeAll(topicsToUnsubscribe);
        if (currentTopics.size() > 0) {
            this.liveDataManager.subscribeTopics(currentTopics);
            LogEventBuilder event = LogEventBuilder.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).putParameter("domain_type", domainType);
            LogManager.getInstance().addEntry(event);
            topics.addAll(currentTopics);
        }

    }

    /**
     * "any" recurses over all domain types with the same listener. Any other unknown type sets
     * nothing, but is still logged.
     */
    final void subscribeDomain(String domainType, OnLiveLocationUpdateListener listener) {
        switch (domainType) {
            case "any":
                Iterator typeIterator = this.getDomainTypes().iterator();

                while (typeIterator.hasNext()) {
                    String type = (String) typeIterator.next();
                    this.subscribeDomain(type, listener);
                }
                break;
            case "availability":
                this.availabilityTopics = new ArrayList();
                this.availabilityListener = listener;
                break;
            case "occupancy":
                this.occupancyTopics = new ArrayList();
                this.occupancyListener = listener;
                break;
            case "co2":
                this.co2Topics = new ArrayList();
                this.co2Listener = listener;
                break;
            case "position":
                this.positionTopics = new ArrayList();
                this.positionListener = listener;
                break;
            case "temperature":
                this.temperatureTopics = new ArrayList();
                this.temperatureListener = listener;
                break;
            case "count":
                this.countTopics = new ArrayList();
                this.countListener = listener;
                break;
            case "humidity":
                this.humidityTopics = new ArrayList();
                this.humidityListener = listener;
        }

        LogEventBuilder event = LogEventBuilder.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).putParameter("domain_type", domainType);
        LogManager.getInstance().addEntry(event);
        // The topics are made now, for the camera as it is, not at its next idle.
        this.onCameraIdle();
    }

    /**
     * Returns an ArrayList containing all of the domain types.
     *
     * @return An ArrayList containing all of the domain types.
     */
    final List<String> getDomainTypes() {
        // Builds a new list on each call, so callers may modify the result.
        ArrayList domainTypes = new ArrayList();
        domainTypes.add("availability");
        domainTypes.add("occupancy");
        domainTypes.add("humidity");
        domainTypes.add("temperature");
        domainTypes.add("co2");
        domainTypes.add("count");
        domainTypes.add("position");
        return domainTypes;
    }

    /**
     * Unknown domain types report no listener.
     */
    private boolean hasListener(String domainType) {
        switch (domainType) {
            case "co2":
                return this.co2Listener != null;
            case "position":
                return this.positionListener != null;
            case "count":
                return this.countListener != null;
            case "humidity":
                return this.humidityListener != null;
            case "temperature":
                return this.temperatureListener != null;
            case "occupancy":
                return this.occupancyListener != null;
            case "availability":
                return this.availabilityListener != null;
        }
        return false;
    }

    /**
     * Unknown domain types are ignored.
     */
    final void unsubscribeDomainType(String domainType) {
        switch (domainType) {
            case "any":
                Iterator typeIterator = this.getDomainTypes().iterator();

                while (typeIterator.hasNext()) {
                    String domType = (String) typeIterator.next();
                    this.unsubscribeDomain(domType);
                }
                break;
            case "availability":
            case "co2":
            case "occupancy":
            case "position":
            case "temperature":
            case "count":
            case "humidity":
                this.unsubscribeDomain(domainType);
                break;
            default:
        }
        // Combined topics, which stand for every domain, go at once, and the domains left get
        // their own.
        if (this.allTopics != null) {
            this.onCameraIdle();
        }
    }
}
