/*
 * Holds one routing edge between a start node and an end node, and converts it to and from the
 * library's MIEdge. toEdge multiplies distance by 1000 and truncates, and the MIEdge constructor
 * multiplies by 0.001. toEdge builds the MIEdge once and caches it, so field changes made
 * afterwards do not show in later results. The copy constructor shares that cached edge.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIHighwayType;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * RouteSegment class to hold Routes segments
 */
final class RouteSegment {
    String context;
    String highwayType;
    float distance;
    int waitTime;

    List<String> tags;
    MPNodeData[] nodes;
    int routeIndex;

    private MIEdge edge;

    /**
     * Both node slots start empty and must be filled before the node getters or findNearestNode
     * are used.
     */
    RouteSegment() {
        tags = new ArrayList<>();
        nodes = new MPNodeData[2];
        waitTime = 0;
    }
    /**
     * Returns the node closest to point by haversine distance. On a tie the earlier node wins,
     * since only a strictly smaller distance replaces it. Returns null if nodes is null or a node
     * has no coordinate.
     */
    final MPNodeData findNearestNode(final MPPoint point) {
        if (null == nodes) return null;

        double distanceFromNode;

        double shortestDistance = Double.MAX_VALUE;
        MPNodeData nearestNode = null;
        for (MPNodeData node : nodes) {
            if (null == node.coordinate) return null;
            distanceFromNode = GeoUtils.haversineDistance(node.coordinate.getLatLng(),point.getLatLng());
            if (distanceFromNode < shortestDistance) {
                nearestNode = node;
                shortestDistance = distanceFromNode;
            }
        }

        return nearestNode;
    }

    /**
     * Tags go into a new list. The node array is cloned, so each segment can replace its own
     * slots, but the node objects are shared. routeIndex becomes -1.
     */
    RouteSegment(final RouteSegment other) {
        tags = new ArrayList<>();
        nodes = new MPNodeData[2];
        routeIndex = -1;

        distance = other.distance;
        context = other.context;
        highwayType = other.highwayType;
        waitTime = other.waitTime;
        edge = other.edge;

        if(other.tags != null) {
            tags.addAll(other.tags);
        }

        nodes = other.nodes.clone();
    }
    public final MIEdge toEdge() {
        if (null == edge) {
            // Example: distance 0.0125 gives 12.5, which the cast truncates to 12.
            int dist = (int) (distance * 1000.0);
            MINode startNode = getStartNode().toMINode();
            MINode endNode = getEndNode().toMINode();
            MIHighwayType type;
            // Matching ignores case; unlisted names map to UNCLASSIFIED, and a null highwayType
            // throws NullPointerException.
            switch (highwayType.toLowerCase(Locale.ROOT)) {
                case "service":
                    type = MIHighwayType.SERVICE;
                    break;

                case "footway":
                    type = MIHighwayType.FOOTWAY;
                    break;

                case "residential":
                    type = MIHighwayType.RESIDENTIAL;
                    break;

                case "ramp":
                    type = MIHighwayType.RAMP;
                    break;

                case "steps":
                    type = MIHighwayType.STEPS;
                    break;

                case "elevator":
                    type = MIHighwayType.ELEVATOR;
                    break;

                case "escalator":
                    type = MIHighwayType.ESCALATOR;
                    break;

                case "travelator":
                    type = MIHighwayType.TRAVELATOR;
                    break;

                case "wheelchairramp":
                    type = MIHighwayType.WHEELCHAIRRAMP;
                    break;

                case "wheelchairlift":
                    type = MIHighwayType.WHEELCHAIRLIFT;
                    break;

                case "ladder":
                    type = MIHighwayType.LADDER;
                    break;

                case "unclassified":
                default:
                    type = MIHighwayType.UNCLASSIFIED;
                    break;
            }
            edge = new MIEdge(startNode, endNode, type, dist, context, waitTime);
        }
        return edge;
    }

    public final MPNodeData getStartNode() {
        if (null != nodes && nodes.length >= 2) {
            return nodes[0];
        }

        return null;
    }

    public final MPNodeData getEndNode() {
        if (null != nodes && nodes.length >= 2) {
            return nodes[1];
        }

        return null;
    }

    /**
     * Stores the lowercased string form of the type. An MIEdge distance of 2500 gives 2.5. tags
     * stays null here, which the copy constructor tolerates.
     */
    public RouteSegment(final MIEdge miEdge) {
        nodes = new MPNodeData[]{ new MPNodeData(miEdge.getU()), new MPNodeData(miEdge.getV()) };
        context = miEdge.getContext();
        waitTime = miEdge.getWaittime();
        highwayType = miEdge.getHighwayType().toString().toLowerCase(Locale.ROOT);
        distance = (miEdge.getDistance() * 0.001f);
    }
}
