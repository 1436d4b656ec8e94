package com.quadarix.core;

import java.util.List;

/**
 * Loads images from URLs for the SDK and its users.
 */
public interface MPImageProviderInterface {
    /**
     * Loads the image at the URL; the listener is called once, with the image or an error.
     */
    void loadImageAsync(String url, OnSingleImageLoadedListener listener);

    /**
     * Loads the images at the URLs; the listener is called once, when all have been tried.
     */
    void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener listener);

    /**
     * Drops the images kept in memory.
     */
    void clearCache();

    /**
     * Ends the provider's use: the images kept in memory are dropped and no more are kept.
     */
    void terminate();
}
