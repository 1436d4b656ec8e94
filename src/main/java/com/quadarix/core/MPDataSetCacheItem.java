package com.quadarix.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MPDataSetCacheItem {

    /**
     * Status moves NONE to COMPLETED once all downloads end, then to FINISHED when the sync ends;
     * the manager sets the last two.
     */
    final static int STATUS_NONE = 0;
    final static int STATUS_COMPLETED = 2;
    final static int STATUS_FINISHED = 3;

    @SerializedName("id") private final String id;
    @SerializedName("fileCache") private final DataSetFileCache fileCache;

    /**
     * The status of the syncing.
     * 0: Not started
     * 2: All downloads complete
     * 3: Syncing done
     */
    @SerializedName("status") private int status;

    // The URL resource collection for the dataset cache.
    @SerializedName("urlResourceCollection") private MPUrlResourceCollection urlResourceCollection;

    @SerializedName("syncSize") private long syncSize;
    @SerializedName("cachedTimestamp") private long timestamp;

    @SerializedName("scope") private MPDataSetCacheScope scope;

    MPDataSetCacheItem(String id, DataSetFileCache fileCache, MPDataSetCacheScope scope) {
        status = STATUS_NONE;
        this.id = id;
        this.fileCache = fileCache;
        this.scope = scope;
    }

    /**
     * Builds one request per URL of every resource group the current scope includes. Files go
     * under the dataset directory, in a subdirectory named after the group type when that name is
     * non-null. setUrlResourceCollection must have run first.
     */
    final List<HttpRequest> createDownloadRequests() {
        List<HttpRequest> requests = new ArrayList<>();

        for (MPUrlResourceGroup resourceGroup : urlResourceCollection.getResources()) {
            if (scope.typeIsIncluded(resourceGroup.getType())) {
                String subDirName = resourceGroup.getType().getName();
                String parentPath = subDirName != null ?
                        StringAppender.append(new StringBuilder().append(fileCache.getDirectoryPath()),
                                File.separator, subDirName) :
                        fileCache.getDirectoryPath();

                for (String url : resourceGroup.getUrls()) {
                    String fileName = DataSetFileCache.getFileName(url);
                    requests.add(new HttpRequest.HttpRequestBuilder(url)
                            .setCacheFile(fileName, parentPath)
                            .build());
                }
            }
        }

        return requests;
    }

    /**
     * Computes the total size of the files in this cache.
     * @param context  (Unused) The application context. Can be null.
     * @return The total cache size in bytes.
     *
     * @deprecated Since 4.1.0 - Please use {@link #getCacheSize()} instead.
     */
    @SuppressWarnings("unused")
    @Deprecated(since = "4.1.0")
    public long getCacheSize(Context context) {
        return getCacheSize();
    }

    /**
     * Computes the total size of the files in this cache.
     * @return The total cache size in bytes.
     */
    public long getCacheSize() {
        long totalSize = 0;

        // A missing files directory gives 0, and a plain file at that path counts only its own
        // length.
        if (fileCache != null) {
            File actualDir = FileUtils.getFilesDirectory(fileCache.getDirectoryPath());
            if (actualDir.isDirectory()) {
                File[] files = actualDir.listFiles();

                for (File file : files) {
                    if (file.isFile()) {
                        totalSize += file.length();
                    }
                    else {
                        totalSize += calculateSize(file);
                    }
                }
            }
            else if (actualDir.isFile()) {
                totalSize += actualDir.length();
            }
        }

        return totalSize;
    }

    /**
     * Recursive part of getCacheSize for subdirectories; a path that is neither file nor directory
     * adds 0.
     */
    private long calculateSize(File dir) {
        long totalSize = 0;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    totalSize += file.length();
                }
                else {
                    totalSize += calculateSize(file);
                }
            }
        }
        else if (dir.isFile()) {
            totalSize += dir.length();
        }

        return totalSize;
    }

    // ############# Internal Package Methods #############

    final MPDataSetCacheScope getScope() {
        return scope;
    }

    final DataSetFileCache getFileCache() {
        return fileCache;
    }

    final MPUrlResourceCollection getUrlResourceCollection() {
        return urlResourceCollection;
    }

    final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    final void setStatus(int status) {
        this.status = status;
    }

    /**
     * The collection must not be null; syncSize is refreshed from its total estimate so the stored
     * size matches it.
     */
    final void setUrlResourceCollection(MPUrlResourceCollection urlResourceCollection) {
        this.urlResourceCollection = urlResourceCollection;
        syncSize = urlResourceCollection.getTotalEstimatedSize();
    }

    /**
     * Deletes files the given scope excludes: BASIC drops external images and the tiles directory,
     * DETAILED drops only tiles, FULL keeps everything. Paths are relative to the files directory
     * and start with the dataset id.
     */
    final void deleteCacheForScope(MPDataSetCacheScope newScope) {
        String dataSetId = getId();

        switch (newScope) {
            case BASIC: {
                // Delete external images
                MPUrlResourceGroup extImgGrp = urlResourceCollection.findResourceGroup(MPUrlResourceGroupType.TYPE_EXT_IMAGES);
                // Get the images directory name to be used as the subdirectory
                String subDirName = MPUrlResourceGroupType.TYPE_IMAGES.getName();
                // With no external-image group nothing is deleted here, but tiles are still
                // removed below.
                if (extImgGrp != null) {

                    // External images are stored in the images subdirectory
                    for(String url : extImgGrp.getUrls()) {
                        String fileName = DataSetFileCache.getFileName(url);
                        String pathStr  = StringBuilders.of(dataSetId)
                                .append(File.separator).append(subDirName)
                                .append(File.separator).append(fileName)
                                .toString();

                        FileUtils.deleteFileFromFilesDir(pathStr);
                    }
                }

                String tileDirName = MPUrlResourceGroupType.TYPE_TILES.getName();
                // Delete tiles
                FileUtils.deleteByName(StringBuilders.of(dataSetId)
                        .append(File.separator).append(tileDirName)
                        .toString());
                break;
            }
            case DETAILED:
                String tileDirName = MPUrlResourceGroupType.TYPE_TILES.getName();
                // Delete tiles
                FileUtils.deleteByName(StringBuilders.of(dataSetId)
                        .append(File.separator).append(tileDirName)
                        .toString());
                break;

            case FULL: /* No-op -> nothing to do, full scoping includes everything */
            default:
                // invalid scope or no scope - do nothing //
                break;
        }
    }

    final void updateScope(MPDataSetCacheScope newScope) {
        // Relies on the enum being declared from narrowest to widest scope, so only narrowing
        // deletes files; widening just records the new scope.
        if( newScope.ordinal() < scope.ordinal()) { // lower scope means that we could have elements to remove
            deleteCacheForScope(newScope);
        }

        scope = newScope;
    }

    // ############# Public Methods #############

    public String getId() {
        return id;
    }

    /**
     * @return The total synchronization cache size in bytes based on the current cache scope.
     */
    public long getSyncSize() {
        // The stored syncSize is used only while no collection is set; otherwise the estimate is
        // summed for the current scope, so it changes after updateScope.
        long size = syncSize;

        if (urlResourceCollection != null) {
            int scopeSize = 0;

            // count sizes based on scope
            for (MPUrlResourceGroup resourceGroup : urlResourceCollection.getResources()) {
                if (scope.typeIsIncluded(resourceGroup.getType()))
                    scopeSize += resourceGroup.getEstimatedSize();
            }

            size = scopeSize;
        }

        return size;
    }

    /**
     * @return The timestamp of the latest synchronization.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
