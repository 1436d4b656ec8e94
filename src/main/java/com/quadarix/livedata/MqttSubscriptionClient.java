/*
 * Implements the subscription transport over MQTT with the Paho async client. connect creates the
 * client once for the shared live-data broker address, installs the message callback, and blocks
 * until the connect attempt ends. subscribeTopic connects first when the client isn't connected.
 * Incoming messages are parsed into LiveUpdate objects and passed, with their LiveTopic, to the
 * single listener, which also receives connection state changes and errors. Every listener call is
 * guarded by a null check, so the client runs without a listener and simply reports nothing.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.errors.MIError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.net.ssl.SSLSession;

public class MqttSubscriptionClient extends SubscriptionClient {
    /**
     * Generated once in the constructor, so reconnects reuse the same client id, and in-flight
     * message state is kept in memory only.
     */
    private final MemoryPersistence persistence;
    private final String clientId;

    private SubscriptionClientListener listener;
    /**
     * Null until the first connect. disconnect and unsubscribeTopic use it without a check, so
     * connect or subscribeTopic must run before them.
     */
    private MqttAsyncClient client;

    private void connectToServer(boolean cleanSession) throws MqttException {
        MqttConnectOptions connectionOptions = new MqttConnectOptions();
        // With false, which subscribeTopic passes, the MQTT broker keeps this client id's
        // subscriptions across reconnects.
        connectionOptions.setCleanSession(cleanSession);
        // Allows up to 2000 unacknowledged messages in flight, reconnects on its own after a drop,
        // and gives each connect attempt 10 seconds.
        connectionOptions.setMaxInflight(2000);
        connectionOptions.setAutomaticReconnect(true);
        connectionOptions.setConnectionTimeout(10);

        if (listener != null) {
            listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTING);
        }

        // waitForCompletion blocks the calling thread until the attempt ends, so a caller such as
        // subscribeTopic can use the client right after connect returns.
        client.connect(connectionOptions, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTED);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // A failed connect reports DISCONNECTED first and then the error, so the listener
                // sees the state change before the cause.
                if (listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                }
                if (listener != null) {
                    listener.onError(new MIError(MIError.LIVEDATA_CONNECTION_FAILED, "Failed to connect to server"));
                }
            }
        }).waitForCompletion();
    }

    MqttSubscriptionClient() {
        clientId = MqttClient.generateClientId();
        persistence = new MemoryPersistence();
    }

    // Accepts every host name.
    private static boolean verifyHostname(String hostname, SSLSession session) {
        return true;
    }

    @Override
    public void connect(boolean cleanSession) throws MqttException {
        // The client and its callback are created only on the first call. Later calls reconnect
        // the same client.
        if (client == null) {
            client = new MqttAsyncClient(MPSharedConfig.liveDataMqtt, clientId, persistence);

            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    // Reported only as an error, with no state change. Retrying is left to the
                    // automatic reconnect set in the connect options.
                    if (listener != null) {
                        listener.onError(new MIError(MIError.LIVEDATA_CONNECTION_LOST, "Lost connection to server"));
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    try {
                        // new String(byte[]) decodes the payload with the platform default
                        // charset.
                        String messageString = new String(message.getPayload());
                        LiveTopic returnedTopic = new LiveTopic(topic);
                        LiveUpdate liveUpdate;
                        // Every message is first parsed as a generic LiveUpdate. For the ciscodna
                        // dataset it is parsed again as a CiscoDNAEntry and wrapped, which gives
                        // the update a position result and the deviceId and tenantId properties.
                        liveUpdate = MPJsonParser.parse(messageString, LiveUpdate.class);
                        if (returnedTopic.getDataset().equals("ciscodna")) {
                            CiscoDNAEntry dnaEntry = MPJsonParser.parse(messageString, CiscoDNAEntry.class);
                            liveUpdate = new LiveUpdate(dnaEntry);
                        }

                        // Copying the field first means a listener cleared on another thread
                        // between the check and the call can't cause a null dereference.
                        SubscriptionClientListener localListener = listener;
                        if (localListener != null) {
                            localListener.onLiveUpdateReceived(returnedTopic, liveUpdate);
                        }

                    } catch (Exception e) {
                        // Parse and listener errors are printed and dropped here, so they don't
                        // propagate out of messageArrived into the Paho client.
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        }

        connectToServer(cleanSession);
    }

    @Override
    public void disconnect() throws MqttException {
        // Only a connected client is disconnected. Otherwise no state change is reported.
        if (client.isConnected()) {
            if (listener != null) {
                listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTING);
            }
            // A 1 ms quiesce time gives pending work almost no time to finish before the
            // connection closes. waitForCompletion again blocks until the disconnect ends.
            client.disconnect(1L, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (listener != null) {
                        listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (listener != null) {
                        listener.onError(new MIError(MIError.LIVEDATA_CONNECTION_FAILED, "Failed to disconnect to server"));
                    }
                }
            }).waitForCompletion();
        }
    }

    @Override
    public SubscriptionClientListener getSubscriptionListener() {
        return listener;
    }

    /**
     * True once connect has created the client, even if it is not connected now.
     */
    @Override
    boolean hasClient() {
        return client != null;
    }

    @Override
    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }

    @Override
    public void setSubscriptionListener(SubscriptionClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribeTopic(MPLiveTopic topic) throws MqttException  {
        // Because connect blocks, the subscribe below goes to a client whose connect attempt has
        // already finished.
        if (!isConnected()) {
            connect(false);
        }
        // QoS 1 means the broker delivers each message on this topic at least once, so duplicates
        // can arrive.
        client.subscribe(topic.topicString(), 1, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null) {
                    listener.onTopicSubscribed(topic);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onTopicSubscribeError(new MIError(MIError.LIVEDATA_SUBSCRIPTION_FAILED, String.format("Unable to subscribe to topic '%s'", topic.topicString())), topic);
                }
            }
        });
    }

    @Override
    public void unsubscribeTopic(MPLiveTopic topic) throws MqttException {
        client.unsubscribe(topic.topicString(), null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null) {
                    listener.onTopicUnsubscribed(topic);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onTopicUnsubscribeError(new MIError(MIError.LIVEDATA_UNSUBSCRIPTION_FAILED, String.format("Unable to unsubscribe to topic '%s'", topic.topicString())), topic);
                }
            }
        });
    }
}
