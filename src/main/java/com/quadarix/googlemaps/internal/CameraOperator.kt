/*
 * Drives the camera of one wrapped GoogleMap for the platform-neutral MPICameraOperator interface.
 * Each overload converts its MP argument (point, bounds or camera position) with the shared
 * converter extensions and builds a CameraUpdate through CameraUpdateFactory. It then calls
 * moveCamera, which jumps at once, or animateCamera, which moves over time. Listener overloads
 * wrap the listener in a CancelableCallback that reports how the animation ended, and the getters
 * read live map state on every call.
 */
package com.quadarix.googlemaps.internal

import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.toCameraPosition
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngBounds
import com.quadarix.googlemaps.converters.toMPCameraPosition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

/**
 * Implementation of a camera operator for Google maps. Used for camera based operations on the map.
 *
 * @param mGoogleMap The [GoogleMap] that the controller will operate on.
 */
class CameraOperator(private val mGoogleMap: GoogleMap) : MPICameraOperator {

     /**
      * newLatLng only recenters the camera; zoom, tilt and bearing stay unchanged, and the map's
      * default animation duration applies.
      */
     override fun animateCamera(latLng: MPLatLng) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()))
    }

    override fun moveCamera(latLng: MPLatLng) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()))
    }

    /**
     * The listener may be null; the callback is still passed to the map but then does nothing. For
     * each animation, the map reports either CANCELLED, when the animation is interrupted, or
     * FINISHED.
     */
    override fun animateCamera(latLng: MPLatLng, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()), object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)
            }

        })
    }

    /**
     * Unlike the single-argument move, this also sets the zoom, e.g. zoom 18f recenters on the
     * point at level 18.
     */
    override fun moveCamera(latLng: MPLatLng, zoom: Float) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng.toLatLng(), zoom))
    }

    /**
     * The duration is passed unchanged to the Google Maps call, which reads it as milliseconds.
     */
    override fun animateCamera(latLng: MPLatLng, duration: Int, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng.toLatLng()), duration, object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)
            }

        })
    }

    /**
     * Padding is the gap in pixels between the bounds and each map edge; this form uses the map
     * view's own size, so the view must already be laid out.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds, padding: Int) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding))
    }

    override fun animateCamera(latLng: MPLatLng, zoom: Float) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng.toLatLng(), zoom))
    }

    /**
     * Width and height in pixels give the box the bounds are fitted into instead of the measured
     * view, so this move can run before layout.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds, width: Int, height: Int, padding: Int) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), width, height, padding))
    }

    override fun animateCamera(mpLatLngBounds: MPLatLngBounds, padding: Int) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding))
    }

    override fun moveCamera(cameraPosition: MPCameraPosition) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()))
    }

    override fun animateCamera(mpLatLngBounds: MPLatLngBounds, padding: Int, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding), object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)
            }

        })
    }

    /**
     * Duration comes before padding in this signature, unlike the Google call, where padding goes
     * with the bounds.
     */
    override fun animateCamera(mpLatLngBounds: MPLatLngBounds, duration: Int, padding: Int, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mpLatLngBounds.toLatLngBounds(), padding), duration, object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)
            }
        })
    }

    override fun animateCamera(cameraPosition: MPCameraPosition) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()))
    }

    override fun animateCamera(cameraPosition: MPCameraPosition, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()), object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)

            }

        })
    }

    override fun animateCamera(cameraPosition: MPCameraPosition, duration: Int, listener: MPCameraEventListener?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.toCameraPosition()), duration, object : GoogleMap.CancelableCallback {
            override fun onCancel() {
                listener?.onCameraEvent(MPCameraEvent.CANCELLED)
            }

            override fun onFinish() {
                listener?.onCameraEvent(MPCameraEvent.FINISHED)
            }
        })
    }

    /**
     * The position is read live, so it reflects any animation in progress at the moment of the
     * call.
     */
    override fun getCameraPosition(): MPCameraPosition {
        return mGoogleMap.getCameraPosition().toMPCameraPosition()
    }

    /**
     * The projection gets a snapshot of the current zoom and the maximum zoom, so call again after
     * the camera changes.
     */
    override fun getProjection(): MPIProjection {
        return MPProjection(mGoogleMap.getProjection(), mGoogleMap.getCameraPosition().zoom, mGoogleMap.getMaxZoomLevel())
    }
}
