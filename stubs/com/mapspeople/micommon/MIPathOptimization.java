// Stand-in for the maker's native common library (micommon), which can't be had: the path
// optimisation. This plain form leaves the path as it is: it returns the segments' edges in order,
// whatever the strategies and the tolerance.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

public final class MIPathOptimization {
    private MIPathOptimization() {
    }

    public static MIPathOptimization create() {
        return new MIPathOptimization();
    }

    /**
     * @param segments   the path, room by room, in path order
     * @param strategies the ways the path may be optimised
     * @param tolerance  the optimisation's tolerance
     * @return the path's edges in order
     */
    public ArrayList<MIEdge> optimizePathEx(ArrayList<MIRoomPathSegment> segments, EnumSet<MIPathOptimizationStrategy> strategies, float tolerance) {
        ArrayList<MIEdge> edges = new ArrayList<>();
        for (MIRoomPathSegment segment : segments) {
            edges.addAll(segment.getEdges());
        }
        return edges;
    }
}
