package com.quadarix.core;

import android.util.LruCache;

/**
 * Custom implementation of {@link LruCache} which measures the size
 * of the cached items with a {@link Sizer}.
 */
final class SizedLruCache<T> extends LruCache<LruCacheKey, T>
{
    interface Sizer<T>
    {
        int size(T item);
    }

    private final Sizer<T> sizer;

    public SizedLruCache(int cacheSize, Sizer<T> sizer)
    {
        super(cacheSize);

        this.sizer = sizer;
    }

    /**
     * Called on a cache miss. The key builds its own value, so get returns null only when
     * createValue does.
     */
    @Override
    protected final T create(LruCacheKey key)
    {
        return (T) key.createValue();
    }

    /**
     * The sizer must use the same unit as cacheSize, because LruCache evicts once the summed sizes
     * exceed it.
     */
    @Override
    protected final int sizeOf(LruCacheKey key, T item)
    {
        return sizer.size(item);
    }
}
