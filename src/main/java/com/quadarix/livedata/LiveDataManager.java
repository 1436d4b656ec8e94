/*
 * Keeps one process-wide manager that holds the set of wanted topics, drives the broker client on
 * a single background thread, and filters incoming updates against the wanted topics before
 * passing them to one app listener. Public calls change the topic list at once and queue the
 * broker work, so the broker catches up in call order. The manager is also the client's listener:
 * on each subscription it fetches the topic's stored state and feeds it through the same filter as
 * live updates. Foreground changes connect and resubscribe, and background changes disconnect.
 */
package com.quadarix.livedata;

import android.app.Application;
import android.content.Context;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.errors.MIError;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live data of the SDK: subscribes topics on the live data broker, fetches their stored state and
 * the data set's active live data, and hands each update received on a subscribed topic to its
 * listener. It keeps the connection while the application is in the foreground.
 */
public final class LiveDataManager implements SubscriptionClientListener, ActivityLifecycleTracker.ApplicationStateListener {

    private static final String TAG = LiveDataManager.class.getSimpleName();

    /**
     * Shared by all callers; it is created once and never replaced.
     */
    private static LiveDataManager instance;

    /**
     * The client reports back to this manager, which makes itself the client's listener in the
     * constructor.
     */
    private final SubscriptionClient subscriptionClient = new MqttSubscriptionClient();
    private final LiveDataFetcher fetcher = new LiveDataFetcher();
    private final ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(this);
    /**
     * Runs the broker work one task at a time, in the order asked, off the caller's thread:
     * connecting waits for the broker.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The topics subscribed to. An update is handed on only when it came on one of them.
     */
    private final List<MPLiveTopic> topics = new CopyOnWriteArrayList<>();

    /**
     * A later initialize call replaces it, and each active live data fetch reads it.
     */
    private String apiKey;
    /**
     * While this is null, received updates and fetched stored states are dropped.
     */
    private OnReceivedLiveUpdateListener liveUpdateListener;

    private LiveDataManager(Context context, String apiKey) {
        this.apiKey = apiKey;
        subscriptionClient.setSubscriptionListener(this);
        // The application context outlives activities, and only an Application can register
        // activity lifecycle callbacks. For any other context, the tracker is not registered here.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    /**
     * Creates the live data manager on the first call; a later call only takes the new API key.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        // Synchronized, so two racing first calls cannot create two managers.
        if (instance == null) {
            instance = new LiveDataManager(context, apiKey);
        } else {
            // Only the key changes; the listener, topics and connection stay as they are.
            instance.apiKey = apiKey;
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static LiveDataManager getInstance() {
        return instance;
    }

    /**
     * Fetches the live data the data set has. The listener is called on a background thread, with
     * null when the live data could not be had.
     */
    public void getActiveLiveData(OnActiveLiveDataResultListener listener) {
        // Uses the API key current at call time, so a key given by a later initialize applies to
        // later fetches.
        fetcher.fetchActiveLiveData(apiKey, listener);
    }

    /**
     * Sets the listener that gets each live update received on a subscribed topic, first the
     * stored state of a topic when it is subscribed, then every update published on it.
     */
    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener) {
        liveUpdateListener = listener;
    }

    /**
     * Subscribes the given topics, connecting to the broker first if needed.
     */
    public void subscribeTopics(List<MPLiveTopic> newTopics) {
        // Copied so that later changes to the caller's list do not affect the queued subscribe.
        final List<MPLiveTopic> added = new ArrayList<>(newTopics);
        for (MPLiveTopic topic : added) {
            // Duplicates are compared by topic string, so a topic given twice, or already held, is
            // held once.
            if (!topics.contains(topic)) {
                topics.add(topic);
            }
        }
        // The held list changes at once, but the broker work waits its turn on the executor. For
        // example, subscribing and then unsubscribing one topic queues both steps, and the
        // subscribe step skips the topic because it is no longer held.
        executor.execute(() -> subscribe(added));
    }

    /**
     * Unsubscribes the topic. Updates that still come on it are not handed on.
     */
    public void unsubscribeTopic(MPLiveTopic topic) {
        // The topic is removed before the queued work runs, so updates on it stop being handed on
        // at once and a still-queued subscribe of it is skipped.
        topics.remove(topic);
        executor.execute(() -> {
            // Without a connection there is no broker subscription to end, and the removed topic
            // will not be subscribed on the next connect.
            if (subscriptionClient.isConnected()) {
                try {
                    subscriptionClient.unsubscribeTopic(topic);
                } catch (MqttException e) {
                    onTopicUnsubscribeError(new MIError(MIError.LIVEDATA_UNSUBSCRIPTION_FAILED, "Unable to unsubscribe to topic '" + topic.topicString() + "'"), topic);
                }
            }
        });
    }

    /**
     * Connects and subscribes the held topics again when the application comes to the foreground,
     * and disconnects when it leaves it.
     */
    @Override
    public void onApplicationStateChanged(boolean isInForeground) {
        executor.execute(() -> {
            if (isInForeground) {
                // Connects only when topics are held, passing a copy so later changes do not alter
                // this run. With no topics held, the manager stays disconnected.
                if (!subscriptionClient.isConnected() && !topics.isEmpty()) {
                    subscribe(new ArrayList<>(topics));
                }
            } else if (subscriptionClient.isConnected()) {
                try {
                    subscriptionClient.disconnect();
                } catch (MqttException e) {
                    onError(new MIError(MIError.LIVEDATA_CONNECTION_FAILED, "Failed to disconnect to server"));
                }
            }
        });
    }

    /**
     * Runs on the executor. Without a connection to the broker nothing is subscribed; the topics
     * stay held and are subscribed on the next connect.
     */
    private void subscribe(List<MPLiveTopic> toSubscribe) {
        try {
            if (!subscriptionClient.isConnected()) {
                // Connects only when needed, so a second batch reuses the open connection.
                subscriptionClient.connect(false);
            }
        } catch (MqttException e) {
            onError(new MIError(MIError.LIVEDATA_CONNECTION_FAILED, "Failed to connect to server"));
            // A failed connect is logged through onError, and no topic of this batch is tried.
            return;
        }
        for (MPLiveTopic topic : toSubscribe) {
            // A topic unsubscribed after this batch was queued is no longer held, so it is
            // skipped.
            if (!topics.contains(topic)) {
                continue;
            }
            try {
                subscriptionClient.subscribeTopic(topic);
            } catch (MqttException e) {
                // A failing topic is logged, and the loop carries on with the rest.
                onTopicSubscribeError(new MIError(MIError.LIVEDATA_SUBSCRIPTION_FAILED, "Unable to subscribe to topic '" + topic.topicString() + "'"), topic);
            }
        }
    }

    @Override
    public void onSubscriptionClientStateChanged(SubscriptionClientState state) {
        // Only logs; state changes drive nothing else here.
        MPDebugLog.LogI(TAG, "Live data connection: " + state);
    }

    @Override
    public void onError(MIError error) {
        MPDebugLog.LogE(TAG, error.message);
    }

    /**
     * Hands the update on when it came on a subscribed topic.
     */
    @Override
    public void onLiveUpdateReceived(LiveTopic topic, LiveUpdate liveUpdate) {
        // Read once into a local, so a listener replaced concurrently cannot change between the
        // null check and the call.
        OnReceivedLiveUpdateListener listener = liveUpdateListener;
        if (listener == null) {
            return;
        }
        // topics is copy-on-write, so this loop walks a fixed snapshot while public calls add or
        // remove topics on other threads.
        for (MPLiveTopic subscribed : topics) {
            // Only criteria topics are compared, through TopicMatcher. The return makes an update
            // that matches several held topics reach the listener once.
            if (subscribed instanceof LiveTopicCriteria && TopicMatcher.matches((LiveTopicCriteria) subscribed, topic)) {
                listener.onLiveUpdateReceived(topic, liveUpdate);
                return;
            }
        }
    }

    /**
     * Fetches the stored state of the topic just subscribed, and hands on each update of it.
     */
    @Override
    public void onTopicSubscribed(MPLiveTopic topic) {
        fetcher.fetchState(topic.topicString(), null, (liveUpdates, error) -> {
            if (liveUpdates == null) {
                // A failed fetch is only logged; the subscription stays in place, and later live
                // updates still arrive.
                MPDebugLog.LogE(TAG, error.message);
                return;
            }
            for (LiveUpdate liveUpdate : liveUpdates) {
                // Updates without a topic are skipped, since the topic string is needed to build
                // the LiveTopic that is filtered.
                if (liveUpdate.getTopic() != null) {
                    // Goes through onLiveUpdateReceived, so stored state passes the same listener
                    // and topic checks as live updates. A topic unsubscribed before the fetch
                    // returns is dropped.
                    onLiveUpdateReceived(new LiveTopic(liveUpdate.getTopic()), liveUpdate);
                }
            }
        });
    }

    @Override
    public void onTopicSubscribeError(MIError error, MPLiveTopic topic) {
        // Only logged. The topic stays held, so it is tried again when a later foreground change
        // reconnects.
        MPDebugLog.LogE(TAG, error.message);
    }

    @Override
    public void onTopicUnsubscribed(MPLiveTopic topic) {
        MPDebugLog.LogI(TAG, "Unsubscribed " + topic.topicString());
    }

    @Override
    public void onTopicUnsubscribeError(MIError error, MPLiveTopic topic) {
        // Only logged. The topic was already removed from the held list, so its updates stay
        // filtered out.
        MPDebugLog.LogE(TAG, error.message);
    }
}
