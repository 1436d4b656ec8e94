/*
 * Pairs a cache key string with a factory that builds the value when the cache lacks it; equality
 * and hashing use only the string.
 */
package com.quadarix.core;

import java.util.function.Supplier;

/**
 * A cache key that can build its own value on a miss. Keys with the same string are equal.
 */
final class LruCacheKey<T> {

    private final String key;
    private final Supplier<T> valueFactory;

    LruCacheKey(String key, Supplier<T> valueFactory) {
        this.key = key;
        this.valueFactory = valueFactory;
    }

    final String getKey() {
        return key;
    }

    final T createValue() {
        return valueFactory.get();
    }

    /**
     * The factory plays no part, so two keys with the same string but different factories are
     * interchangeable.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LruCacheKey && key.equals(((LruCacheKey<?>) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
