/*
 * Drives a MapController through a script by standing in for the Flutter side of its method
 * channel. The host is the BinaryMessenger the controller is built with, so the handler the
 * controller registers lands in a map and every event it sends is printed. main turns options into
 * system properties and runs the nested Run test under JUnit. Run calls start once, then perform
 * for each script line, so start must come first because call, tap and perform use the controller
 * and handler it sets up. Every action ends with settle, which runs the main looper so that posted
 * work and replies arrive.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import map.MapController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import servers.LiveBroker;
import servers.SdkServer;

/**
 * Plays Flutter for MapController, under Robolectric (the Android host): creates the platform view
 * as Flutter's view factory would, attaches it to a window, sends the method calls of a script and
 * prints every reply and every event the view sends, with the server replacement and the broker
 * running.
 *
 * <p>Script: one call a line, the method name and its arguments as JSON (none for no arguments),
 * e.g. {@code selectLocation "room-aalborg"}. Two lines stand for what the user and the device do:
 * {@code tap <x> <y>} taps the map view at that pixel, and {@code position <lat> <lng>} is the
 * device's location fix. Lines starting with # are comments.
 *
 * <p>Options: {@code --data <folder>} (the server replacement's data, default stubs/data),
 * {@code --script <file>} (default example/default.script), {@code --key <key>}, {@code --lat <lat>}
 * and {@code --lng <lng>} (the view's creation arguments).
 */
public class FlutterHost implements BinaryMessenger {

    /**
     * Method call handlers by channel name. A later registration for the same channel replaces the
     * earlier one, and call only ever looks up one channel.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * Turns script arguments from JSON into plain objects, and prints replies and event arguments
     * back as JSON.
     */
    private final Gson gson = new Gson();
    /**
     * Set by start. tap reads its view, so a tap before start fails on a null controller.
     */
    private MapController controller;

    public static void main(String[] args) {
        // Robolectric loads the host again in its own class loader: options cross as properties.
        System.setProperty("--data", "stubs/data");
        // The defaults are set before the arguments are read, so any option given on the command
        // line overrides them.
        System.setProperty("--script", "example/default.script");
        System.setProperty("--key", "demo");
        System.setProperty("--lat", "56.1502246");
        System.setProperty("--lng", "10.2004032");
        // Arguments are read as name-value pairs, and i + 1 < length drops a trailing name that
        // has no value. Names become property keys as they are, so an unknown one is stored but
        // never read.
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty(args[i], args[i + 1]);
        }
        // JUnitCore runs Run under RobolectricTestRunner, which supplies the Android environment.
        // Each failure's stack trace is printed, and the exit code is 1 if any test failed.
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the host inside Robolectric's Android environment. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            FlutterHost host = new FlutterHost();
            // Double.parseDouble throws on a non-numeric --lat or --lng, which fails the test
            // before any script line runs.
            host.start(new File(System.getProperty("--data")), System.getProperty("--key"),
                    Double.parseDouble(System.getProperty("--lat")), Double.parseDouble(System.getProperty("--lng")));
            // The whole script is read as UTF-8 up front, and its lines are performed in order.
            for (String line : Files.readAllLines(new File(System.getProperty("--script")).toPath(), StandardCharsets.UTF_8)) {
                // The # test is made on the untrimmed line, so only a # in the first column marks
                // a comment. Blank lines are skipped, and other lines are trimmed before perform.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    host.perform(line.trim());
                }
            }
        }
    }

    /** Starts the servers, gives the device a network and creates the view in a window. */
    public MapController start(File data, String key, double latitude, double longitude) throws Exception {
        // Both servers are started before the controller is built, so they are already running
        // when it is created.
        SdkServer.start(data);
        LiveBroker.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed connectivity manager then reports Wi-Fi as a transport of the active
        // network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        // Creation arguments keyed as the controller receives them. Latitude and longitude go in
        // boxed as Double.
        Map<String, Object> args = new HashMap<>();
        args.put("quadarix_key", key);
        args.put("googlemaps_key", "");
        args.put("map_start_latitude", latitude);
        args.put("map_start_longitude", longitude);
        // Passing the host as messenger routes the controller's handler registration to
        // setMethodCallHandler and its events to send.
        controller = new MapController(app, args, this);
        // setup() drives the activity through creation to resumed, and setContentView puts the map
        // view in its window so it is attached and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(controller.getView());
        // Lets the work posted during creation run before the first script line.
        settle(500);
        return controller;
    }

    /** Performs one script line and waits for its reply and what follows it. */
    public void perform(String line) {
        // A split limit of 2 keeps a JSON argument with spaces intact. For example, foo {"a": 1}
        // gives the method foo and the rest {"a": 1}.
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                System.out.println(line);
                // Needs two numbers, and fewer throws ArrayIndexOutOfBoundsException. For example,
                // "tap 100 200" gives x 100.0 and y 200.0.
                String[] xy = rest.split("\\s+");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "position":
                System.out.println(line);
                String[] latLng = rest.split("\\s+");
                position(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                break;
            default:
                // Gson parsing to Object.class yields a String, Double, List or Map, so a quoted
                // argument is sent as a String and 3 is sent as 3.0.
                call(parts[0], rest.isEmpty() ? null : gson.fromJson(rest, Object.class));
                break;
        }
        // A one-second settle after every line lets the events that follow a reply print before
        // the next line.
        settle(1000);
    }

    /**
     * Sends a method call as Dart does; returns the reply ("success <json>", "error ..." or
     * "notImplemented"), or null when no handler is set on the channel.
     */
    public String call(String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply. It stays null until one
        // of the three methods answers.
        String[] reply = {null};
        System.out.println("call " + method + (arguments == null ? "" : " " + gson.toJson(arguments)));
        // Always the handler of "quadarix_methodchannel", whatever channel an event used. It is
        // absent until the controller registers it.
        MethodChannel.MethodCallHandler handler = handlers.get("quadarix_methodchannel");
        if (handler == null) {
            System.out.println("reply " + method + ": no handler");
            return null;
        }
        // The handler may answer inside this call, in which case the wait below ends at once, or
        // later from posted work.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + gson.toJson(result);
                System.out.println("reply " + method + ": " + reply[0]);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorMessage + " " + gson.toJson(errorDetails);
                System.out.println("reply " + method + ": " + reply[0]);
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
                System.out.println("reply " + method + ": " + reply[0]);
            }
        });
        // Waits up to 30 s in 50 ms settles. On timeout it returns null, the same as when there is
        // no handler.
        long end = System.currentTimeMillis() + 30_000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            settle(50);
        }
        return reply[0];
    }

    /** A user's tap on the map view at a pixel. */
    public void tap(float x, float y) {
        View view = controller.getView();
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time. The up comes 50 ms after the down at the same
        // pixel, giving a short tap with metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's location fix. */
    public void position(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A GPS-provider location with 5 m accuracy and the current wall-clock time.
        // simulateLocation hands it to the shadow location manager's registered listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper for a while, so that posted work and events arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, even for 0 ms. For example, settle(50) idles at about
        // 0, 20 and 40 ms, then stops once 50 ms have passed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns at once, skipping the remaining idles.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // The channel argument is ignored. Every event is printed, then passed to onEvent.
        System.out.println("event " + call.method + (call.arguments == null ? "" : " " + gson.toJson(call.arguments)));
        onEvent(call);
    }

    /** Called for each event the view sends; tests look at them. */
    protected void onEvent(MethodCall call) {
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler is stored too, and call then reports "no handler".
        handlers.put(channel, handler);
    }
}
