/*
 * Mutable per-node search state: it starts unvisited, with index -1 and distance Double.MAX_VALUE.
 */
package com.quadarix.core;

final class PathNode {
    MPNodeData nodeData;
    RouteSegment edge;
    int index = -1;
    double distance = Double.MAX_VALUE;

    MPNodeData predecessor;
    boolean visited = false;

    PathNode() {
    }
}
