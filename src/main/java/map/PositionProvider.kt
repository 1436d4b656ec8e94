/*
 * Turns Android location updates into the SDK's position results, fans them out to registered
 * listeners and keeps the last one. startPositioning requests updates from whichever of GPS and
 * network exist. It reports start or failure only to the listeners present at that moment, so
 * listeners must be added first to hear it. stopPositioning ends the updates.
 */
package map

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import com.google.android.gms.maps.GoogleMap
import com.quadarix.core.MPPoint
import com.quadarix.core.MPPositionProvider
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.OnPositionUpdateListener

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's position from the device's location (GPS and network, through Android's
 * LocationManager). The device gives no floor, so every position is on the ground floor.
 */
class PositionProvider(context: Context) : MPPositionProvider {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Copy-on-write, so listeners can be added or removed while updates are being delivered.
     */
    private val listeners = CopyOnWriteArrayList<OnPositionUpdateListener>()

    /**
     * The last position received, or null before the first one. Stopping keeps it.
     */
    var latestPosition: MPPositionResultInterface? = null
        private set

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val position = DevicePosition(location)
            // Stored before the listeners are called, so a listener that reads latestPosition sees
            // this update.
            latestPosition = position
            for (listener in listeners) {
                listener.onPositionUpdate(position)
            }
        }

        // Abstract below API 30, which the app still runs on.
        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Asks for location updates, delivered on the main looper. The map is not needed for that:
     * the SDK shows the positions on its map through the listeners it adds.
     */
    fun startPositioning(googleMap: GoogleMap) {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
        var started = false
        try {
            for (provider in providers) {
                // 1000 ms is the minimum time between updates and 0 the minimum distance, so
                // updates are not held back by how far the device moved.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
                // Set after the first successful request. If the permission check throws on the
                // first provider, started stays false.
                started = true
            }
        } catch (e: SecurityException) {
            // The location permission was not granted.
        }
        for (listener in listeners) {
            if (started) listener.onPositioningStarted(this) else listener.onPositionFailed(this)
        }
    }

    fun stopPositioning() {
        // Removes the listener from every provider at once; registered position listeners stay
        // registered.
        locationManager.removeUpdates(locationListener)
    }

    override fun addOnPositionUpdateListener(listener: OnPositionUpdateListener) {
        // Adding the same listener twice has no effect.
        listeners.addIfAbsent(listener)
    }

    override fun removeOnPositionUpdateListener(listener: OnPositionUpdateListener) {
        listeners.remove(listener)
    }

    private class DevicePosition(location: Location) : MPPositionResultInterface {
        /**
         * Latitude, longitude and accuracy are read at construction. The ground floor is passed as
         * a double for MPPoint's third argument.
         */
        private val position = MPPoint(location.latitude, location.longitude, GROUND_FLOOR.toDouble())
        private val radius = location.accuracy
        /**
         * Null when the location has no bearing, which makes hasBearing false and getBearing 0.
         */
        private val heading: Float? = if (location.hasBearing()) location.bearing else null

        override fun getPoint(): MPPoint = position

        override fun hasFloor(): Boolean = true

        override fun getFloorIndex(): Int = GROUND_FLOOR

        override fun getAccuracy(): Float = radius

        override fun hasBearing(): Boolean = heading != null

        override fun getBearing(): Float = heading ?: 0f
    }

    private companion object {
        const val GROUND_FLOOR = 0
    }
}
