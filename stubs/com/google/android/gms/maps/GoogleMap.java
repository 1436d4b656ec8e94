// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// the map of a MapView, drawing nothing. It keeps what is added (markers, polygons, polylines,
// circles, ground and tile overlays) until it is removed or the map is cleared, and lists them
// through getMarkers() ... getTileOverlays() (the stand-in's own accessors, for tests). It keeps
// the camera: moveCamera and animateCamera apply at once and tell the camera listeners
// (move started, move, idle) and an animation's callback (onFinish). getProjection() projects
// with Web Mercator over the MapView's size (see Projection). A tap on the MapView becomes a
// marker click (the topmost visible marker whose icon covers the tap), else a ground overlay
// click (a visible clickable overlay covering the point, when that listener is set), else a map
// click with the point under the tap.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every listener and callback synchronously inside the call that triggers it, on the caller's
 * thread, and checks no thread at all, whereas the SDK throws IllegalStateException when a
 * GoogleMap is used off the main thread.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Size of the touch area of a marker without an icon. */
    private static final int DEFAULT_MARKER_SIZE = 48;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private MapStyleOptions mapStyle;
    private InfoWindowAdapter infoWindowAdapter;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    // ---- content -------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    // ---- camera and projection -----------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 here, where the SDK's maximum depends on the map type and on the area being
     * viewed.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        apply(update, callback);
    }

    /**
     * The duration is only checked, as in the SDK, and then ignored; the SDK would animate over
     * that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        apply(update, callback);
    }

    /**
     * Calls onCameraMove once per update where the SDK calls it repeatedly during an animation,
     * and never calls onCancel or the move-canceled listener, since nothing here can interrupt a
     * move; the SDK calls them when another camera change or a gesture cuts an animation short.
     */
    private void apply(CameraUpdate update, CancelableCallback callback) {
        camera = resolve(update);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(
                    OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (callback != null) {
            callback.onFinish();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        switch (update.kind) {
            case CameraUpdate.POSITION:
                return new CameraPosition(update.position.target, clampZoom(update.position.zoom),
                        update.position.tilt, update.position.bearing);
            case CameraUpdate.LAT_LNG:
                return new CameraPosition(update.latLng, camera.zoom, camera.tilt, camera.bearing);
            case CameraUpdate.LAT_LNG_ZOOM:
                return new CameraPosition(update.latLng, clampZoom(update.zoom), camera.tilt, camera.bearing);
            case CameraUpdate.BOUNDS: {
                int width = view.getWidth();
                int height = view.getHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("newLatLngBounds(LatLngBounds, int): the map size is 0;"
                            + " layout has not yet occurred for the map view");
                }
                return fit(update.bounds, width - paddingLeft - paddingRight,
                        height - paddingTop - paddingBottom, update.padding);
            }
            case CameraUpdate.BOUNDS_SIZED:
                return fit(update.bounds, update.width, update.height, update.padding);
            default:
                throw new IllegalArgumentException("unknown camera update");
        }
    }

    /** The camera that shows the bounds, centred, in a width x height box less padding. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude, Projection.TILE_SIZE);
        double east = Projection.x(bounds.northeast.longitude, Projection.TILE_SIZE);
        if (east < west) {
            east += Projection.TILE_SIZE;
        }
        double north = Projection.y(bounds.northeast.latitude, Projection.TILE_SIZE);
        double south = Projection.y(bounds.southwest.latitude, Projection.TILE_SIZE);
        double boxWidth = Math.max(1, width - 2 * padding);
        double boxHeight = Math.max(1, height - 2 * padding);
        double zoom = MAX_ZOOM;
        if (east - west > 0) {
            zoom = Math.min(zoom, Math.log(boxWidth / (east - west)) / Math.log(2.0));
        }
        if (south - north > 0) {
            zoom = Math.min(zoom, Math.log(boxHeight / (south - north)) / Math.log(2.0));
        }
        LatLng center = new LatLng(Projection.lat((north + south) / 2.0, Projection.TILE_SIZE),
                Projection.lng((west + east) / 2.0, Projection.TILE_SIZE));
        return new CameraPosition(center, clampZoom((float) zoom), 0.0f, 0.0f);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // ---- settings ------------------------------------------------------------------------

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        this.buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        this.indoorEnabled = enabled;
        return true;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /**
     * Stores the style without parsing or applying it and always reports success, where the SDK
     * returns false when the style has problems.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.mapStyle = style;
        return true;
    }

    /**
     * The adapter is stored but never asked for a view, as no info window is ever shown here; for
     * the same reason the info window click and close listeners are never called.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // ---- listeners -----------------------------------------------------------------------

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.onCameraMoveStartedListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        this.onGroundOverlayClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        this.onInfoWindowCloseListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    // ---- taps (from MapView) -------------------------------------------------------------

    /** A tap at (x, y) px in the map view: a marker click, else a ground overlay click, else a map click. */
    void onTap(float x, float y) {
        Projection projection = getProjection();

        Marker marker = markerAt(projection, x, y);
        if (marker != null) {
            // Without a listener, or when it returns false, the SDK would show the info window and
            // centre the camera; the stand-in does neither. A marker click is never a map click.
            if (onMarkerClickListener != null) {
                onMarkerClickListener.onMarkerClick(marker);
            }
            return;
        }

        LatLng point = projection.fromScreenLocation(new Point(Math.round(x), Math.round(y)));
        if (onGroundOverlayClickListener != null) {
            GroundOverlay overlay = groundOverlayAt(point);
            if (overlay != null) {
                onGroundOverlayClickListener.onGroundOverlayClick(overlay);
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** The topmost visible marker whose icon (or a default-sized box) covers the point. */
    private Marker markerAt(Projection projection, float x, float y) {
        List<Marker> candidates = new ArrayList<>(markers);
        // Later markers are drawn above earlier ones of the same z-index.
        Collections.reverse(candidates);
        candidates.sort(Comparator.comparingDouble((Marker m) -> -m.getZIndex()));
        for (Marker marker : candidates) {
            if (!marker.isVisible()) {
                continue;
            }
            int width = DEFAULT_MARKER_SIZE;
            int height = DEFAULT_MARKER_SIZE;
            BitmapDescriptor icon = marker.getIcon();
            Bitmap bitmap = icon != null ? icon.getBitmap() : null;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            float left = p.x - marker.getAnchorU() * width;
            float top = p.y - marker.getAnchorV() * height;
            if (x >= left && x <= left + width && y >= top && y <= top + height) {
                return marker;
            }
        }
        return null;
    }

    /** The topmost visible, clickable ground overlay that covers the point. */
    private GroundOverlay groundOverlayAt(LatLng point) {
        List<GroundOverlay> candidates = new ArrayList<>(groundOverlays);
        Collections.reverse(candidates);
        candidates.sort(Comparator.comparingDouble((GroundOverlay o) -> -o.getZIndex()));
        for (GroundOverlay overlay : candidates) {
            if (!overlay.isVisible() || !overlay.isClickable()) {
                continue;
            }
            LatLngBounds b = overlay.getBounds();
            boolean inLatitude = point.latitude >= b.southwest.latitude
                    && point.latitude <= b.northeast.latitude;
            boolean inLongitude = b.southwest.longitude <= b.northeast.longitude
                    ? point.longitude >= b.southwest.longitude && point.longitude <= b.northeast.longitude
                    : point.longitude >= b.southwest.longitude || point.longitude <= b.northeast.longitude;
            if (inLatitude && inLongitude) {
                return overlay;
            }
        }
        return null;
    }
}
