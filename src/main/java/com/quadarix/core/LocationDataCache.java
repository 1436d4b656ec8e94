package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Caches the location list under its url. mergeIntoMemory picks how the disk file is parsed: as a
 * whole new list, or merged into the collection already in memory.
 */
final class LocationDataCache extends CachedDataLoader<LocationCollection> {
     boolean mergeIntoMemory = false;
     List<MPUserRole> userRoles = null;
     boolean skipNextRead = false;


    LocationDataCache(WeakReference context, String solutionId, String language) {
        super(context, solutionId, language);
        this.useCompositeKey = true;
        this.errorCode = MIError.DATALOADER_LOCATIONS_OFFLINE_DATA_NOT_FOUND;
        this.url = SyncUrls.locationsUrl(this.baseDir, this.variant, null);
    }

    /**
     * Always builds a new collection from the stream and never merges with what is in memory.
     */
    protected final LocationCollection parseLocations(InputStream data) {
        List<MPLocation> items;
        LocationCollection locations;

        CachedLocationListTypeToken locationToken = new CachedLocationListTypeToken();
        items = MPJsonParser.parse(data, locationToken.getType());
        locations = new LocationCollection(items);
        return locations;
    }

    @Override
    protected final void fetchFromNetwork(String url, boolean inMemory, boolean hasCachedData) {
        // A network fetch resets mergeIntoMemory, so the next disk read parses the file as a complete
        // list. loadFallback sets it back to true.
        mergeIntoMemory = false;
        super.fetchFromNetwork(url, inMemory, hasCachedData);
    }

    /**
     * Stores the parsed data in the memory cache.
     *
     * @param parseObj the parsed data.
     */
    @Override
    protected final void putInMemory(LocationCollection parseObj) {
        LocationCollection dataNew = parseObj;
        memoryCache.put(url, dataNew);
    }

    @Override
    protected final LocationCollection getFromMemory() {
        // skipNextRead hides the memory cache for exactly one read and then clears itself. The
        // next parse then builds a fresh collection instead of updating the cached one.
        if (skipNextRead) {
            skipNextRead = false;
            return null;    // Pretend the memory cache is empty.
        } else {
            return memoryCache.get(url);
        }
    }

    @Override
    protected final void setListener(ResultCallback<LocationCollection> listener) {
        super.load(this.url, listener);
    }

    @Override
    protected final LocationCollection loadFromDisk() {
        String fileName = getFilePath();
        InputStream in = openFile(fileName);
        if (null == in) {
            return null;    // Cache file does not exist
        }

        try {
            // first try to deserialize the stream
            LocationCollection locations;

            // In merge mode, parseStream updates the in-memory collection in place when
            // one exists.
            if(!mergeIntoMemory) {
                locations = parseLocations(in);
            }
            else {
                LocationCollection parsedLocations = parseStream(in);
                in.close();
                locations = parsedLocations;
            }

            in.close();
            // A file that parses to nothing is deleted, so later loads do not read it again.
            if (null == locations) {
                FileUtils.deleteFile(fileName, null);
            }
            return locations;
        } catch (IOException | com.google.gson.JsonIOException | com.google.gson.JsonSyntaxException e) {
            // If the file grows while we wait it is still being written, so read it again; otherwise assume it is bad and delete it.
            cachedSize = FileUtils.getFile(fileName, null).length();

            // The 10 ms pause lets a writer in progress grow the file between the two size
            // readings.
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // An interrupted wait skips the size comparison and reads the file again straight
                // away.
                ex.printStackTrace();
                return loadFromDisk();
            }

            long newSize = FileUtils.getFile(fileName, null).length();

            if (cachedSize < newSize) {
                return loadFromDisk();
            }

            FileUtils.deleteFile(fileName, null);
            return null;
        }
    }

    @Override
    protected final void loadFallback(String uri, boolean inMemory, boolean hasCachedData){
        mergeIntoMemory = true;
        super.loadFallback(uri,inMemory,hasCachedData);
    }

    /**
     * Returns the memory collection updated with the parsed items. Returns null only if parsing
     * gives null and memory is empty.
     */
    @Override
    protected final LocationCollection parseStream(InputStream data){
        LocationListStreamToken listType = new LocationListStreamToken();
        List<MPLocation> newLocations = MPJsonParser.parse(data,listType.getType());

        LocationCollection locations = getFromMemory();

        if (newLocations != null) {
            if (locations == null)
                locations = new LocationCollection(newLocations);
            else
                locations.update(newLocations);
        }

        return locations;
    }

    @Override
    protected final LocationCollection parseString(String data){
        LocationListStringToken listType = new LocationListStringToken();
        List<MPLocation> newLocations = MPJsonParser.parse(data,listType.getType());

        LocationCollection locations = getFromMemory();

        if (newLocations != null) {
            if (locations == null)
                locations = new LocationCollection(newLocations);
            else
                locations.update(newLocations);
        }

        return locations;
    }

}
