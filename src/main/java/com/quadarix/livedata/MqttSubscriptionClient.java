package com.quadarix.livedata;

import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.errors.MIError;

import ct.i_2;
import ct.k_2;
import ct.m_2;
import ct.n_2;

import javax.net.ssl.SSLSession;

/**
 * Wraps a single client instance, which is created on the first connect() and reused after that.
 * The listener may be null, so it is checked before every notification.
 */
public class MqttSubscriptionClient extends SubscriptionClient {
    private final jt.a_2 connectOptions;
    private final String clientId;

    private SubscriptionClientListener listener;
    private ct.f_2 client;

    /**
     * Reports CONNECTING before the attempt. On success it reports CONNECTED; on failure it
     * reports DISCONNECTED and then sends error 6001.
     */
    private void connectToServer(boolean cleanSession) throws m_2 {
        k_2 connectionOptions = new k_2();
        connectionOptions.t(cleanSession);
        connectionOptions.v(2000);
        connectionOptions.s(true);
        connectionOptions.u(10);

        if (listener != null) {
            listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTING);
        }

        client.M(connectionOptions, null, new ct.a_2() {
            @Override
            public void onSuccess(ct.e_2 asyncActionToken) {
                if (listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTED);
                }
            }

            @Override
            public void onFailure(ct.e_2 asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                }
                if (listener != null) {
                    listener.onError(new MIError(6001, "Failed to disconnect to server"));
                }
            }
        }).m();
    }

    MqttSubscriptionClient() {
        // The client id is generated once per instance, so every reconnect uses the same id.
        clientId = i_2.b();
        connectOptions = new jt.a_2();
    }

    // Accepts every host name.
    private static boolean verifyHostname(String hostname, SSLSession session) {
        return true;
    }

    @Override
    public void connect(boolean cleanSession) throws m_2 {
        // The callbacks are registered only when the client is created, so calling connect() again
        // does not register them twice.
        if (client == null) {
            client = new ct.f_2(MPSharedConfig.liveDataMqtt, clientId, connectOptions);

            client.g0(new ct.g_2() {
                @Override
                public void connectionLost(Throwable cause) {
                    if (listener != null) {
                        listener.onError(new MIError(6000, "Lost connection to server"));
                    }
                }

                @Override
                public void messageArrived(String topic, n_2 message) {
                    try {
                        // The bytes are decoded with the platform default charset.
                        String messageString = new String(message.b());
                        LiveTopic returnedTopic = new LiveTopic(topic);
                        LiveUpdate liveUpdate;
                        liveUpdate = MPJsonParser.parse(messageString, LiveUpdate.class);
                        // For this dataset, the payload is parsed again as an entry and wrapped,
                        // replacing the generic parse from the line above.
                        if (returnedTopic.getDataset().equals("ciscodna")) {
                            CiscoDNAEntry dnaEntry = MPJsonParser.parse(messageString, CiscoDNAEntry.class);
                            liveUpdate = new LiveUpdate(dnaEntry);
                        }

                        // The field is copied to a local so that a concurrent
                        // setSubscriptionListener(null) cannot cause a null call between the check
                        // and the call.
                        SubscriptionClientListener localListener = listener;
                        if (localListener != null) {
                            localListener.onLiveUpdateReceived(returnedTopic, liveUpdate);
                        }

                    } catch (Exception e) {
                        // A message that fails to parse is logged and dropped, and the listener is
                        // not called.
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(ct.c_2 token) {

                }
            });
        }

        connectToServer(cleanSession);
    }

    @Override
    public void disconnect() throws m_2 {
        if (client.c0()) {
            if (listener != null) {
                listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTING);
            }
            client.W(1L, null, new ct.a_2() {
                @Override
                public void onSuccess(ct.e_2 asyncActionToken) {
                    if (listener != null) {
                        listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                    }
                }

                @Override
                public void onFailure(ct.e_2 asyncActionToken, Throwable exception) {
                    if (listener != null) {
                        listener.onError(new MIError(6001, "Failed to disconnect to server"));
                    }
                }
            }).m();
        }
    }

    @Override
    public SubscriptionClientListener getSubscriptionListener() {
        return listener;
    }

    @Override
    boolean hasClient() {
        return client != null;
    }

    @Override
    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.c0();
    }

    @Override
    public void setSubscriptionListener(SubscriptionClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribeTopic(MPLiveTopic topic) throws m_2  {
        if (!isConnected()) {
            connect(false);
        }
        client.m0(topic.topicString(), 1, null, new ct.a_2() {
            @Override
            public void onSuccess(ct.e_2 asyncActionToken) {
                if (listener != null) {
                    listener.onTopicSubscribed(topic);
                }
            }

            @Override
            public void onFailure(ct.e_2 asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onTopicSubscribeError(new MIError(6002, String.format("Unable to subscribe to topic '%s'", topic.topicString())), topic);
                }
            }
        });
    }

    @Override
    public void unsubscribeTopic(MPLiveTopic topic) throws m_2 {
        client.K0(topic.topicString(), null, new ct.a_2() {
            @Override
            public void onSuccess(ct.e_2 asyncActionToken) {
                if (listener != null) {
                    listener.onTopicUnsubscribed(topic);
                }
            }

            @Override
            public void onFailure(ct.e_2 asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onTopicUnsubscribeError(new MIError(6003, String.format("Unable to unsubscribe to topic '%s'", topic.topicString())), topic);
                }
            }
        });
    }
}
