package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Callback used for notifying about the result of caching a bitmap.
 */
interface BitmapCacheCallback
{
    /**
     * Method called once the bitmap has been cached, or could not be.
     *
     * @param key hash key of the cached bitmap
     * @param error instance of {@link MIError} describing occurred error or null upon successful
     *              caching.
     */
    void onComplete(String key, MIError error);
}
