package com.quadarix.livedata;

import ct.m_2;

/**
 * The package-private contract that a live data subscription transport must implement.
 */
abstract class SubscriptionClient {

    abstract void connect(boolean clean) throws m_2;

    abstract void disconnect() throws m_2;

    abstract SubscriptionClientListener getSubscriptionListener();

    abstract boolean hasClient();

    abstract boolean isConnected();

    abstract void setSubscriptionListener(SubscriptionClientListener listener);

    abstract void subscribeTopic(MPLiveTopic topic) throws m_2;

    abstract void unsubscribeTopic(MPLiveTopic topic) throws m_2;
}
