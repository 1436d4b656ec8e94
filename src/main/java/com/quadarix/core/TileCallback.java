package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Callback used for notifying about the result of a tile download process.
 */
interface TileCallback
{
    /**
     * Method called upon completion of a tile download process.
     *
     * @param key key of the downloaded tile
     * @param error instance of {@link MIError} describing occurred error or null upon successful
     *              download.
     */
    void onComplete(String key, MIError error);
}
