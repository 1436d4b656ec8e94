/*
 * Shared setup for the Robolectric tests. It starts the SdkServer over stubs/data, makes the SDK's
 * network check succeed or fail through the shadow ConnectivityManager, and loads a key through
 * QuadaRix.load while waiting for its ready listener. load() combines server(), online() and
 * start(); start() alone lets a test load a key after going offline or making the server
 * unreachable. idleUntil is the single wait loop used by every test: it drives the main looper and
 * real time together until a condition holds or 30 seconds pass.
 */
package com.quadarix.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.quadarix.core.errors.MIError;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import servers.SdkServer;

/**
 * What the tests share: the server replacement with the demo data (stubs/data), a network for the
 * SDK to see, and the demo solution loaded through QuadaRix.load.
 */
final class DemoSolution {

    static final String KEY = "demo";

    private DemoSolution() {}

    /**
     * An IOException from starting the server is wrapped so that callers need no throws clause.
     */
    static SdkServer server() {
        try {
            return SdkServer.start(new File("stubs/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the device's active network a Wi-Fi transport, which NetworkUtils.isOnline asks for. */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The transport type is set on the active network's capabilities, which is what the
        // network check reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Leaves the device's active network without a transport: NetworkUtils.isOnline is false. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object has no transport, so the active network stays but counts as
        // offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /** Starts the server, goes online and loads the key; returns the ready listener's error. */
    static MIError load(String key) {
        server();
        online();
        return start(key);
    }

    /** Loads the key with the device's network as it is; returns the ready listener's error. */
    static MIError start(String key) {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<MIError> error = new AtomicReference<>();
        // A one-element array so that the listener lambda can write to it; it is read only on the
        // main thread after idling.
        boolean[] done = {false};
        QuadaRix.load(app, key, e -> {
            error.set(e);
            done[0] = true;
        });
        // QuadaRix.load answers through its listener, so start returns only after that callback
        // has run, and returns null on success.
        idleUntil(() -> done[0]);
        return error.get();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void idleUntil(BooleanSupplier condition) {
        // Deadline in wall-clock time, checked before each round. A condition that never holds
        // fails with "timed out" after about 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper's clock follows the wall clock, so posts with a delay run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives background threads, such as syncs and server replies, time
                // to finish their work and post results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
