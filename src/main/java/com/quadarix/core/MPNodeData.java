/*
 * Carries one node of the route graph: its id, its position with floor, its path optimisation
 * flag, its outgoing connections and its entrance data. It is built either from an MINode or by
 * writing graph data straight into the package-private fields, and toMINode gives back the id,
 * coordinate, floor index and optimisation flag but none of the boundary, labels or edges.
 * isEntryPoint() must run after boundary and labels are set, since it copies them into flags and
 * names.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a route graph as the route solver uses it. An entrance has a non-zero "boundary"
 * property in the graph data: a bit set of the travel modes it serves, one bit per vehicle code
 * of {@link MPTravelMode} (1 walking, 2 bicycling, 4 driving, 8 transit). Its names are the
 * graph's labels of the node, by language.
 */
public class MPNodeData {

    /**
     * The flags of an entrance for the vehicle code's travel mode alone.
     */
    static final List<Integer> ENTRY_TYPES = Arrays.asList(1, 2, 4, 8);

    /**
     * The flag bit of the vehicle code's travel mode; one bit per mode, so the same as its type.
     */
    static final List<Integer> ENTRY_MASKS = ENTRY_TYPES;

    int nodeId;
    MPRouteCoordinate coordinate;
    int boundary;
    List<String> restrictions;
    int waitTime;
    boolean allowPathOptimization;
    final List<Integer> toNodesIds = new ArrayList<>();
    final List<Integer> viaEdgesIds = new ArrayList<>();
    HashMap<String, String> labels;
    final List<RouteSegment> edgesList = new ArrayList<>();

    /**
     * The entrance flags and names, taken from boundary and labels by {@link #isEntryPoint()}.
     */
    int flags;
    Map<String, String> names;

    /**
     * Used when the fields are filled in directly from graph data.
     */
    MPNodeData() {
    }

    MPNodeData(MINode node) {
        nodeId = node.getId();
        // The floor index travels inside the coordinate, and toMINode reads it back from there.
        coordinate = new MPRouteCoordinate(node.getCoordinate().getLat(), node.getCoordinate().getLng(), node.getFloorIndex());
        allowPathOptimization = node.getAllowPathOptimization();
    }

    /**
     * Entrances are the labelled nodes; this is known from the boundary before the labels are set.
     */
    boolean hasLabels() {
        // True when labels were read or the boundary is non-zero, so a node with boundary 5 counts
        // before its labels arrive.
        return labels != null || boundary != 0;
    }

    /**
     * Takes the entrance flags and names from the node's graph data, which is written to the
     * fields directly, and tells whether the node is an entrance.
     */
    boolean isEntryPoint() {
        // Every call overwrites flags and names with the current boundary and labels; boundary 3
        // gives flags 3 and true, boundary 0 gives false.
        flags = boundary;
        names = labels;
        return flags != 0;
    }

    MINode toMINode() {
        return new MINode(nodeId, new MICoordinate(coordinate.latitude, coordinate.longitude), coordinate.getFloorIndex(), allowPathOptimization);
    }
}
