/*
 * Resolves one map tile per call for a fixed venue, floor and style: getTile first looks for the
 * file under the solution's storage, then, if a tiles URL is set, fills the URL template and
 * fetches the bytes, writing them back only for non-default styles. Every setting is final and set
 * at construction, so another floor or style needs another provider.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPTile;

import java.io.File;
import java.util.HashMap;

/**
 * Gives the floor tiles of a venue in one map style: a tile the data set cache stored is read from
 * the device, any other is fetched from the venue's tiles URL. Tiles of a style other than the
 * venue's default are kept on the device once fetched (they are deleted when the style changes).
 */
public class MPTileProvider {

    /**
     * A tile there is none of, as the map takes it (no size, no data).
     */
    private static final MPTile NO_TILE = new MPTile(-1, -1, null);

    private final String storageRoot;
    private final String tilesUrl;
    private final String styleFolder;
    private final int floorIndex;
    private final int tileSize;
    private final boolean defaultStyleActive;

    /**
     * @param storageRoot        the folder of the solution's stored data
     * @param tilesUrl           the venue's tiles URL, with {style}, {floor}, {z}, {x} and {y}
     * @param styleFolder        the folder of the map style
     * @param tileSizeType       1, 2 or 3 for tiles of 256, 512 or 1024 px
     * @param defaultStyleActive whether the style is the venue's default
     */
    MPTileProvider(String storageRoot, String tilesUrl, String styleFolder, int floorIndex, int tileSizeType, boolean defaultStyleActive) {
        this.storageRoot = storageRoot;
        this.tilesUrl = tilesUrl;
        this.styleFolder = styleFolder;
        this.floorIndex = floorIndex;
        // The pixel size is looked up once here and stamped on every tile returned.
        this.tileSize = TileSizes.getTileSize(tileSizeType);
        this.defaultStyleActive = defaultStyleActive;
    }

    /**
     * Blocks while a tile is fetched, so it must not be called on the main thread.
     *
     * @return the tile, or a tile without data when there is none
     */
    public MPTile getTile(int x, int y, int zoom) {
        // Stored as tiles/<style>/<floor>/<z>/<x>/<y>.png, the style's '/' replaced by '_'.
        String folder = storageRoot + File.separator + "tiles" + File.separator + styleFolder.replace('/', '_')
                + File.separator + floorIndex + File.separator + zoom + File.separator + x;
        // Example: root "/s", style "a/b", floor 1, zoom 17, x 3 and y 5 give folder
        // "/s/tiles/a_b/1/17/3" and file "5.png"; the '_' keeps each style one folder deep.
        String fileName = y + ".png";
        byte[] data = FileUtils.readFileBytes(fileName, folder);
        // With no stored file and no tiles URL, the call goes straight to NO_TILE.
        if (data == null && tilesUrl != null) {
            HashMap<String, Object> values = new HashMap<>();
            // The URL gets the style name unchanged, slashes included, unlike the folder path.
            values.put("style", styleFolder);
            values.put("floor", floorIndex);
            values.put("z", zoom);
            values.put("x", x);
            values.put("y", y);
            String url = new MPUriTemplate(tilesUrl).generate(values);
            data = UrlClient.fetchBytes(new HttpRequest.HttpRequestBuilder(url).build());
            // Tiles of the default style are not written here; per the class comment, those the
            // device holds come from the data set cache.
            if (data != null && !defaultStyleActive) {
                FileUtils.writeFileBytes(fileName, folder, data);
            }
        }
        // Every real tile gets the same square size, and all providers share one NO_TILE.
        return data != null ? new MPTile(tileSize, tileSize, data) : NO_TILE;
    }
}
