// Stand-in for the live data MQTT broker (MPSharedConfig.liveDataMqtt): the real Moquette broker,
// started in this JVM on 127.0.0.1 at a free port, without persistence, authentication or
// telemetry. Starting it points MPSharedConfig.liveDataMqtt at it. It keeps the topic filters its
// clients are subscribed to, and publishes live updates as a live data source would.
package servers;

import com.quadarix.core.MPSharedConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

public final class LiveBroker extends AbstractInterceptHandler {

    private static LiveBroker instance;

    private final Server server = new Server();
    private final int port;
    private final List<String> subscriptions = new ArrayList<>();

    private LiveBroker(int port) {
        this.port = port;
    }

    /**
     * Starts the broker once per JVM (class loader) and points MPSharedConfig.liveDataMqtt at it.
     */
    public static synchronized LiveBroker start() throws IOException {
        if (instance == null) {
            LiveBroker broker = new LiveBroker(freePort());
            Properties properties = new Properties();
            properties.setProperty("host", "127.0.0.1");
            properties.setProperty("port", Integer.toString(broker.port));
            properties.setProperty("websocket_port", "disabled");
            properties.setProperty("allow_anonymous", "true");
            properties.setProperty("persistence_enabled", "false");
            properties.setProperty("telemetry_enabled", "false");
            List<AbstractInterceptHandler> handlers = new ArrayList<>();
            handlers.add(broker);
            broker.server.startServer(new MemoryConfig(properties), handlers);
            instance = broker;
        }
        MPSharedConfig.liveDataMqtt = instance.uri();
        return instance;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** The broker's address as a Paho server URI, e.g. "tcp://127.0.0.1:40123". */
    public String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Publishes the payload (a live update's JSON) on the topic, at QoS 1. */
    public void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8))
                .build(), "live-broker");
    }

    /**
     * The topic filters subscribed to and not unsubscribed since, one entry per subscription,
     * oldest first. The broker reports subscriptions on its own threads, shortly after they are
     * made.
     */
    public synchronized List<String> subscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public void stop() {
        synchronized (LiveBroker.class) {
            server.stopServer();
            instance = null;
        }
    }

    @Override
    public String getID() {
        return "live-broker";
    }

    @Override
    public synchronized void onSubscribe(InterceptSubscribeMessage message) {
        subscriptions.add(message.getTopicFilter());
    }

    @Override
    public synchronized void onUnsubscribe(InterceptUnsubscribeMessage message) {
        subscriptions.remove(message.getTopicFilter());
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }
}
