package com.quadarix.core;

import java.util.List;

/**
 * Callback interface for Path Optimization
 */
interface PathOptimizationCallback {
    /**
     * When optimization is skipped, the input lists arrive unchanged.
     */
    void onOptimized(List<RouteSegment> optimizedSegments, List<MPNodeData> optimizedNodes);
}
