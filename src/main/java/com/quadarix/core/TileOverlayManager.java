/*
 * Keeps one tile overlay per floor of the current venue and shows the selected floor's overlay
 * while hiding the previous one. setFloorIndex picks the overlay and posts showOverlay to the main
 * looper, which creates the overlay and its tile provider the first time a floor is shown.
 * Changing the map style or the fade-in setting drops the overlays and calls setFloorIndex again,
 * so the current floor is rebuilt. Nothing is shown until a venue is set, and the venue's default
 * style is used when no style has been chosen.
 */
package com.quadarix.core;

import android.util.Range;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPITileOverlay;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPTileOverlayOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class TileOverlayManager {

    /**
     * Keyed by tileKey, i.e. floor index plus venue id.
     */
    private final HashMap<String, MPITileOverlay> overlays = new HashMap<>();
    private final HashMap<String, MPTileProvider> tileProviders = new HashMap<>();
    private int tileSize = 2;
    /**
     * Folder of the style being replaced; its tiles on disk are deleted on a style change, and it
     * is null when that style was the default.
     */
    private String styleFolder = null;
    private boolean fadeIn = true;
    private final String storageRoot;
    private MPIMapProvider mapProvider;
    private int floorIndex;
    /**
     * Set only in showOverlay; reset to null whenever the overlays are dropped.
     */
    private MPITileOverlay currentOverlay;
    private boolean defaultStyleActive;
    private MPMapStyle mapStyle;
    private MPVenue venue;

    TileOverlayManager(String storageRoot, MPIMapProvider provider) {
        this.mapProvider = provider;
        this.storageRoot = storageRoot;
    }

    final MPMapStyle getMapStyle() {
        return mapStyle;
    }

    final void setVenue(MPVenue venue) {
        this.venue = venue;
    }

    final void setFloorIndex(final int floor) {
        // Same floor with an overlay already made: just re-show it. At first floorIndex is 0 and
        // currentOverlay is null, so a first call for floor 0 still builds the overlay.
        if (floor == floorIndex && currentOverlay != null) {
            BackgroundExecutor.postMainLooper(this::showCurrentOverlay);
            return;
        }

        if (venue == null) {
            return;
        }

        // Captured now so the posted task hides the overlay that was visible at the time of this
        // call.
        MPITileOverlay lastVisibleTileOverlay = currentOverlay;
        MPITileOverlay selectedTileOverlay = overlays.get(tileKey(floor, venue));

        // Stored before the style check, so a later setMapStyle rebuilds this floor even if this
        // call returns early.
        floorIndex = floor;

        // Set a default map style if none is defined. Without a style no tiles can be shown, until
        // one is set.
        if (this.mapStyle == null) {
            if (venue.getDefaultMapStyle() == null) {
                return;
            }
            // This applies the venue default and then calls setFloorIndex again, this time with a
            // style set.
            setMapStyle(null);
        }

        BackgroundExecutor.postMainLooper(() -> showOverlay(selectedTileOverlay, floor, lastVisibleTileOverlay));
    }

    final void setMapStyle(MPMapStyle mapStyle) {
        if (this.mapStyle != null && this.mapStyle.equals(mapStyle)) {
            return;
        }

        // A null argument means the venue default; this is the only place defaultStyleActive
        // becomes true without an explicit style.
        if (mapStyle == null) {
            MPVenue currentVenue = this.venue;
            if (currentVenue != null) {
                if (currentVenue.getDefaultMapStyle() != null) {
                    defaultStyleActive = true;
                    this.mapStyle = this.venue.getDefaultMapStyle();
                }
            }
        }

        // Only styles the venue lists are applied; for any other style this.mapStyle is unchanged,
        // but the overlays below are still cleared.
        if (this.venue != null && mapStyle != null && this.venue.getMapStyles().contains(mapStyle)) {
            defaultStyleActive = mapStyle.equals(this.venue.getDefaultMapStyle());

            // Taken from the style being replaced, before the assignment: switching away from a
            // non-default style with folder a/b later deletes tiles/a_b.
            styleFolder = this.mapStyle == null || this.mapStyle.equals(this.venue.getDefaultMapStyle()) ? null : this.mapStyle.getFolder();
            this.mapStyle = mapStyle;
        }

        for (Map.Entry<String, MPITileOverlay> entry : overlays.entrySet()) {
            MPITileOverlay tileOverlay = entry.getValue();
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }
        overlays.clear();
        tileProviders.clear();
        currentOverlay = null;

        // Delete the map tiles stored at the previous map style location on the disk
        if (styleFolder != null) {
            // Slashes become underscores, so the folder maps to one directory name under tiles.
            FileUtils.deleteByName(storageRoot + File.separator + "tiles" + File.separator + styleFolder.replace('/', '_'));
        }

        // Rebuilds the overlay for the current floor with the new style.
        setFloorIndex(floorIndex);
    }

    final void setFadeIn(boolean enabled) {
        // fadeIn is read only when showOverlay creates an overlay, so the overlays are made again.
        fadeIn = enabled;
        // Tile providers are kept here, so new overlays reuse them.
        for (MPITileOverlay tileOverlay : overlays.values()) {
            tileOverlay.remove();
        }
        overlays.clear();
        currentOverlay = null;
        setFloorIndex(floorIndex);
    }

    final void clearOverlays() {
        tileProviders.clear();
        for (Map.Entry<String, MPITileOverlay> entry : overlays.entrySet()) {
            MPITileOverlay tileOverlay = entry.getValue();
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }
        overlays.clear();
        currentOverlay = null;

        // Clearing the style makes the next setFloorIndex fall back to the venue default.
        mapStyle = null;
    }

    private void showCurrentOverlay() {
        // Posted when currentOverlay was non-null; clearing the overlays or a new style may have
        // dropped it since.
        if (currentOverlay != null) {
            currentOverlay.setVisible(true);
        }
    }

    /**
     * Runs on the main looper. A null tileOverlay means none existed when the call was posted, so
     * it is created here if the key is still free.
     */
    private void showOverlay(MPITileOverlay tileOverlay, final int targetFloorIndex, MPITileOverlay lastVisibleTileOverlay) {
        if (tileOverlay == null) {
            // Several posts can queue for one floor; this check keeps a second one from adding a
            // duplicate overlay.
            if (!overlays.containsKey(tileKey(targetFloorIndex, venue))) {
                String key = tileKey(targetFloorIndex, venue);
                MPTileProvider tileProvider = tileProviders.get(key);
                if (tileProvider == null) {
                    // Needs venue and mapStyle to be non-null, which setFloorIndex checks before
                    // it posts.
                    tileProvider = new MPTileProvider(storageRoot, venue.getTilesUrl(), mapStyle.getFolder(), targetFloorIndex, tileSize, defaultStyleActive);
                    tileProviders.put(key, tileProvider);
                }
                tileProvider = tileProviders.get(key);

                // The midpoint of the tile z-index range plus the floor index; for a range of 100
                // to 200, floor 2 gets 152, so higher floors draw above lower ones.
                int tileZLevel =
                        (MPConstants.ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS.getUpper() + MPConstants.ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS.getLower())
                                / 2;

                MPTileOverlayOptions options = new MPTileOverlayOptions()
                        .setTileProvider(tileProvider)
                        .setZIndex(tileZLevel + targetFloorIndex)
                        .setFadeIn(fadeIn);

                tileOverlay = mapProvider.addTileOverlay(options);
                overlays.put(tileKey(targetFloorIndex, venue), tileOverlay);
            }
        }

        // The previous overlay is hidden before the new one is shown.
        if (lastVisibleTileOverlay != null) lastVisibleTileOverlay.setVisible(false);

        if (tileOverlay != null) {
            tileOverlay.setVisible(true);
            currentOverlay = tileOverlay;
        }
    }

    private String tileKey(final int floorIndex, MPVenue v) {
        // Floor 3 of venue v1 gives the key 3+v1.
        return floorIndex + "+" + v.getId();
    }

}
