/*
 * Singleton holder whose concurrent maps cache 3D models, backed by a "model3d" folder under the
 * cache root. clear discards the instance.
 */
package com.quadarix.core;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

final class Model3DCache {
    /**
     * The shared cache. clear() drops it, models and all.
     */
    private static Model3DCache instance;

    private final ConcurrentHashMap modelCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap modelLoaders = new ConcurrentHashMap<>();
    private final HashSet pendingIds = new HashSet<>();

    /**
     * This is resolved when an instance is built, so FileUtils.initPaths should already have run.
     */
    private final File modelDir = FileUtils.getCacheDirectory("model3d");

    private Model3DCache() {
    }

    static synchronized void clear() {
        instance = null;
    }
}
