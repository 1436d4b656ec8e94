/*
 * Contract for a live-data subscription transport: connect and disconnect, subscribe and
 * unsubscribe topics, and a single listener slot. hasClient reports whether an underlying client
 * object exists, and isConnected whether it is connected.
 */
package com.quadarix.livedata;

import org.eclipse.paho.client.mqttv3.MqttException;

abstract class SubscriptionClient {

    abstract void connect(boolean clean) throws MqttException;

    abstract void disconnect() throws MqttException;

    abstract SubscriptionClientListener getSubscriptionListener();

    abstract boolean hasClient();

    abstract boolean isConnected();

    abstract void setSubscriptionListener(SubscriptionClientListener listener);

    abstract void subscribeTopic(MPLiveTopic topic) throws MqttException;

    abstract void unsubscribeTopic(MPLiveTopic topic) throws MqttException;
}
