package com.quadarix.core;

/**
 * Callback interface for getting latency of a resource
 */
interface LatencyCallback {
    /** Called with the latency in milliseconds */
    void onLatency(int latencyMs);
}
