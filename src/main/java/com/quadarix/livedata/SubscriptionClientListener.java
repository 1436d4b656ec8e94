/*
 * Callback contract between a subscription client and its owner. The manager implements it, and
 * the client calls it for connection changes, errors, received updates and subscription results.
 */
package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

/**
 * Hears what a subscription client does: its connection, its subscriptions and the updates it
 * receives.
 */
interface SubscriptionClientListener {
    void onSubscriptionClientStateChanged(SubscriptionClientState state);

    void onError(MIError error);

    void onLiveUpdateReceived(LiveTopic topic, LiveUpdate liveUpdate);

    void onTopicSubscribed(MPLiveTopic topic);

    void onTopicSubscribeError(MIError error, MPLiveTopic topic);

    void onTopicUnsubscribed(MPLiveTopic topic);

    void onTopicUnsubscribeError(MIError error, MPLiveTopic topic);
}
