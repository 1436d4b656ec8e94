/*
 * Holds a data set's folder path, which is simply its id and is serialized as directoryPath. Also
 * derives the flat file name a downloaded URL is stored under.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Where a data set's files are stored: a folder named after the data set id, under the files root.
 */
final class DataSetFileCache {

    @SerializedName("directoryPath") private final String directoryPath;

    DataSetFileCache(String id) {
        directoryPath = id;
    }

    /**
     * @return The data set's folder, relative to the files root.
     */
    String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * The name a downloaded URL is stored under: the URL without its scheme, with '/', '.' and ':'
     * made '_', so "https://assets.example/icons/a.png" is "assets_example_icons_a_png". The
     * query stays, so each query has its own file.
     */
    static String getFileName(String url) {
        // Only a leading letters-only scheme followed by :// is stripped. Characters such as '?',
        // '=' and '-' are kept as they are.
        return url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[/.:]", "_");
    }
}
