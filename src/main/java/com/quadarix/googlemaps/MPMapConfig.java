/*
 * Holds the settings a MapControl reads when drawing on a google map, filled through the nested
 * Builder. The Builder writes straight into a private MPMapConfig it creates up front. build then
 * attaches a MapProvider that wraps the GoogleMap and the key, and returns that same object. The
 * Boolean settings stay null until their setter runs, so a reader can tell an unset option from
 * false. Because build returns the instance the Builder keeps, calling a setter after build, or
 * calling build twice, changes a config already returned.
 */
package com.quadarix.googlemaps;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.quadarix.core.MPClusterIconAdapter;
import com.quadarix.core.MPFloorSelectorInterface;
import com.quadarix.core.MPIMapConfig;
import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.googlemaps.internal.MapProvider;

import kotlinx.coroutines.Dispatchers;

/**
 * The configuration of a MapControl on a google map. Build it with {@link Builder}:
 * <pre class="prettyprint">
 * MapControl.create(new MPMapConfig.Builder(activity, googleMap, googleMapsKey, mapView)
 *         .setShowFloorSelector(true).build(), listener);
 * </pre>
 */
public class MPMapConfig implements MPIMapConfig {

    private final Context context;
    /**
     * Not final because build assigns it after construction; it stays null until build runs.
     */
    private MPIMapProvider mapProvider;
    private final View mapView;
    private Boolean showFloorSelector;
    private Boolean tileFadeInEnabled;
    private Boolean showInfoWindowOnClickedLocation;
    private Boolean showUserPosition;
    private Typeface fontTypeface;
    /**
     * Stored as an unparsed string; nothing here checks it against the #RRGGBB form the Builder
     * describes.
     */
    private String fontColor;
    private Boolean showFontHalo;
    /**
     * Unlike the Boolean options, this int has no unset state and reads 0 until
     * setMapLabelTextSize is called.
     */
    private int fontTextSize;
    private MPFloorSelectorInterface floorSelector;
    private MPClusterIconAdapter clusterIconAdapter;
    private IInfoWindowAdapter infoWindowAdapter;

    /**
     * Private so instances come only from Builder. The context and view are fixed here, and every
     * other field is set by the Builder assigning it directly.
     */
    private MPMapConfig(Context context, View mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MPIMapProvider getMapProvider() {
        return mapProvider;
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Nullable
    @Override
    public Boolean getShowFloorSelector() {
        // The getters return null for options that were never set, and the reader chooses the
        // default.
        return showFloorSelector;
    }

    @Nullable
    @Override
    public Boolean getTileFadeInEnabled() {
        return tileFadeInEnabled;
    }

    @Nullable
    @Override
    public Boolean getShowInfoWindowOnClickedLocation() {
        return showInfoWindowOnClickedLocation;
    }

    @Nullable
    @Override
    public Boolean getShowUserPosition() {
        return showUserPosition;
    }

    @Nullable
    @Override
    public Typeface getFontTypeface() {
        return fontTypeface;
    }

    @Nullable
    @Override
    public String getFontColor() {
        return fontColor;
    }

    @Nullable
    @Override
    public Boolean getShowFontHalo() {
        return showFontHalo;
    }

    @Override
    public int getFontTextSize() {
        return fontTextSize;
    }

    @Nullable
    @Override
    public MPFloorSelectorInterface getFloorSelector() {
        return floorSelector;
    }

    @Nullable
    @Override
    public MPClusterIconAdapter getClusterIconAdapter() {
        return clusterIconAdapter;
    }

    @Nullable
    @Override
    public IInfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public static class Builder {
        /**
         * The config under construction, created in the Builder's constructor so each setter can
         * write into it. googleMap and googleMapsKey are held on the Builder because they are
         * needed only when build creates the map provider.
         */
        private final MPMapConfig config;
        private final GoogleMap googleMap;
        private final String googleMapsKey;

        /**
         * @param context       the context of the map view
         * @param googleMap     the map to draw on
         * @param googleMapsKey the key of Google's web services, used for outdoor directions
         * @param mapView       the view that shows googleMap
         */
        public Builder(Context context, GoogleMap googleMap, String googleMapsKey, View mapView) {
            config = new MPMapConfig(context, mapView);
            this.googleMap = googleMap;
            this.googleMapsKey = googleMapsKey;
        }

        public Builder setShowFloorSelector(boolean show) {
            config.showFloorSelector = show;
            return this;
        }

        public Builder setTileFadeInEnabled(boolean enabled) {
            config.tileFadeInEnabled = enabled;
            return this;
        }

        public Builder setShowInfoWindowOnClickedLocation(boolean show) {
            config.showInfoWindowOnClickedLocation = show;
            return this;
        }

        public Builder setShowUserPosition(boolean show) {
            config.showUserPosition = show;
            return this;
        }

        /**
         * @param typeface the typeface of the location labels
         * @param color    the label colour, as "#RRGGBB"
         * @param showHalo whether the labels have a white halo
         */
        public Builder setMapLabelFont(Typeface typeface, String color, boolean showHalo) {
            // One call sets all three label font fields together, so changing only the colour
            // means passing the typeface and halo flag again.
            config.fontTypeface = typeface;
            config.fontColor = color;
            config.showFontHalo = showHalo;
            return this;
        }

        public Builder setMapLabelTextSize(int textSize) {
            config.fontTextSize = textSize;
            return this;
        }

        public Builder setFloorSelector(MPFloorSelectorInterface floorSelector) {
            config.floorSelector = floorSelector;
            return this;
        }

        public Builder setClusterIconAdapter(MPClusterIconAdapter adapter) {
            config.clusterIconAdapter = adapter;
            return this;
        }

        public Builder setInfoWindowAdapter(IInfoWindowAdapter adapter) {
            config.infoWindowAdapter = adapter;
            return this;
        }

        /**
         * @return the configuration, with a map provider drawing on the google map
         */
        public MPIMapConfig build() {
            // Each build creates a new MapProvider from the map, the key and the context, passing
            // Kotlin's main and IO dispatchers, and replaces any provider set by an earlier build.
            config.mapProvider = new MapProvider(googleMap, googleMapsKey, config.context, true,
                    Dispatchers.getMain(), Dispatchers.getIO());
            return config;
        }
    }
}
