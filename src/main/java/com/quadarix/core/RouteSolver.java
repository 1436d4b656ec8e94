/*
 * Computes least-cost routes over graphs loaded by the static init, which must run before any
 * solver is built. For each graph id, init links MPNodeData and RouteSegment objects both ways, in
 * arrays indexed by node and edge number. All instances share these arrays until the next init
 * replaces them. The constructor settles costs outward from its start node. findShortestPath
 * follows predecessor links back from a destination into an ordered node list, and collectSegments
 * maps that list to the edges used to reach each node.
 */
package com.quadarix.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Dijkstra shortest-path search over one graph of the GraphSet. The static init builds per-graph
 * node and edge arrays that every instance shares. Each instance runs its search in the
 * constructor and keeps its PathNodes for findShortestPath and collectSegments.
 */
final class RouteSolver
{
    /**
     * Per graph id, edges at indices at or past the graph's own edge count. Every helper below
     * reads such indices from here instead of from the graph.
     */
    private static final HashMap<String, SparseArray<RouteSegment>> edgeCache = new HashMap<>();
    /**
     * Same scheme for nodes: an index at or past the node array length is looked up here, and the
     * size of this array extends the PathNode array.
     */
    private static final HashMap<String, SparseArray<MPNodeData>> nodeCache = new HashMap<>();
    /**
     * Set at the end of init; until then every constructor returns without searching.
     */
    private static boolean s_initialized = false;
    private static GraphSet s_graph;
    private static HashMap<String, RouteSegment[]> s_edgesMap;
    /**
     * Per graph id, node data indexed by node number. A slot stays null when its node appears on
     * no processed edge pair.
     */
    private static HashMap<String, MPNodeData[]> s_nodesDataMap;
    /**
     * Per graph id, each node that has labels, listed once; getNodeList returns these lists.
     */
    private static HashMap<String, List<MPNodeData>> s_nodeLabelsMap;
    private PathNode[] nodes = null; // these are used when we extract the solution
    /**
     * Stays -1 when the constructor returns before searching.
     */
    private int originIndex = -1;

    public static void init(GraphSet graphSet)
    {
        s_graph = graphSet;
        int graphsLength = 0;
        Graph[] graphs = s_graph.getGraphs();

        // With a null graph array the maps stay empty but init still completes, so every later
        // constructor returns early for an unknown graph id.
        if (graphs != null)
        {
            graphsLength = graphs.length;
        }

        s_nodesDataMap = new HashMap<>(graphsLength);
        s_edgesMap = new HashMap<>(graphsLength);
        s_nodeLabelsMap = new HashMap<>();

        if (graphs != null)
        {
            // Loop through graphs and build data arrays suited for routing.
            List<Graph> selectedGraphs = Collections.synchronizedList(Arrays.asList(graphs));

            for (Graph graph : selectedGraphs)
            {

                int graphNodesLen = graph.getNodeData().length;
                MPNodeData[] nodesData = new MPNodeData[graphNodesLen];
                RouteSegment[] edges = new RouteSegment[graph.getEdgeData().length];
                ArrayList<MPNodeData> nodesWithLabels = new ArrayList<>();

                // Segment ri sits at index ri, matching the edge ids stored in viaEdgesIds and
                // read by the constructor.
                for (int ri = 0, edgeDataLen = graph.getEdgeData().length; ri < edgeDataLen; ri++)
                {
                    int[] edgeNodes = graph.getEdgeNodes(ri);
                    // add edge
                    RouteSegment seg = edges[ri] = new RouteSegment();
                    MPNodeData rni, rnj;
                    seg.nodes = new MPNodeData[edgeNodes.length];
                    seg.routeIndex = ri;
                    seg.context = graph.getEdgeContext(ri);
                    List<String> tags = null;
                    AccessRestriction[] edgeAccess = graph.edgeAccess;

                    if (edgeAccess != null)
                    {
                        // The restriction map is built once and kept on the graph, so later edges
                        // and later init calls reuse it.
                        if (graph.edgeAccessMap == null)
                        {
                            graph.edgeAccessMap = (HashMap<Integer, List<String>>) graph.buildRestrictionMap(edgeAccess);
                        }

                        HashMap<Integer, List<String>> map = graph.edgeAccessMap;

                        if (map != null)
                        {
                            // tags stays null when the map has no entry for this edge.
                            tags = map.get(ri);
                        }
                    }

                    seg.tags = tags;
                    seg.distance = graph.getDistance(ri);
                    seg.highwayType = graph.getHighway(ri);
                    seg.waitTime = graph.getWaittime(ri);

                    // Each neighbouring pair on the edge is linked both ways: edge 7 with nodes
                    // [3, 5, 9] makes 3 and 5 neighbours, and 5 and 9 neighbours, both via edge 7.
                    for (int i = 0, last = edgeNodes.length - 1; i < last; i++)
                    {
                        int a = edgeNodes[i];
                        int b = edgeNodes[i + 1];

                        // A pair whose first node lies past the node array is skipped, leaving
                        // those two slots of seg.nodes unset.
                        if (a > graphNodesLen - 1)
                        {
                            continue;
                        }

                        // Add node i to edge
                        rni = nodesData[a];

                        // There is one MPNodeData per node, created when the node is first met and
                        // reused after that. Neighbours from every edge therefore collect on the
                        // same object, and its plain fields are rewritten each time with the same
                        // graph values.
                        if (rni == null)
                        {
                            rni = new MPNodeData();
                            nodesData[a] = rni;
                        }

                        rni.nodeId = a;
                        graph.getNodeBoundaryLabel(a);
                        rni.boundary = graph.getNodeBoundary(a);
                        rni.restrictions = graph.getNodeRestrictions(a);
                        rni.waitTime = graph.getNodeWaittime(a);
                        rni.coordinate = graph.getNodeCoordinate(a);
                        boolean canOptimizePath = graph.isRestricted(a);
                        rni.allowPathOptimization = canOptimizePath;
                        // toNodesIds and viaEdgesIds grow together, so position j in both gives
                        // one neighbour and the edge leading to it.
                        rni.toNodesIds.add(b);
                        rni.viaEdgesIds.add(ri);

                        if (rni.hasLabels())
                        {
                            rni.labels = graph.getNodeLabels(a);

                            // A node that lies on many edges is listed once.
                            if (!nodesWithLabels.contains(rni))
                            {
                                nodesWithLabels.add(rni);
                            }
                        }

                        seg.nodes[i] = rni;

                        // Add node i+1 to edge
                        rnj = nodesData[b];

                        if (rnj == null)
                        {
                            rnj = new MPNodeData();
                            nodesData[b] = rnj;
                        }

                        rnj.nodeId = b;
                        graph.getNodeBoundaryLabel(b);
                        rnj.boundary = graph.getNodeBoundary(b);
                        rnj.restrictions = graph.getNodeRestrictions(b);
                        rnj.waitTime = graph.getNodeWaittime(b);
                        rnj.coordinate = graph.getNodeCoordinate(b);
                        canOptimizePath = graph.isRestricted(b);
                        rnj.allowPathOptimization = canOptimizePath;
                        rnj.toNodesIds.add(a);
                        rnj.viaEdgesIds.add(ri);

                        if (rnj.hasLabels())
                        {
                            rnj.labels = graph.getNodeLabels(b);

                            if (!nodesWithLabels.contains(rnj))
                            {
                                nodesWithLabels.add(rnj);
                            }
                        }

                        // Slot i+1 is written again as slot i of the next pair, with the same
                        // object, so seg.nodes keeps the edge's node order.
                        edges[ri].nodes[i + 1] = rnj;


                        // Add the edge to each node
                        rni.edgesList.add(edges[ri]);
                        // Both endpoints of the pair record the edge in their edgesList.
                        rnj.edgesList.add(edges[ri]);
                    }
                }

                // A repeated graph id overwrites the earlier graph's arrays.
                s_nodeLabelsMap.put(graph.getGraphId(), nodesWithLabels);
                s_nodesDataMap.put(graph.getGraphId(), nodesData);
                s_edgesMap.put(graph.getGraphId(), edges);
            }
        }
        s_initialized = true;
    }

    /**
     * Runs the search from start. If init has not run or graphId is unknown, nodes stays null and
     * findShortestPath returns null.
     */
    RouteSolver(int start, String graphId, List<String> avoidWayTypes, List<String> accessibility)
    {
        GraphSet graph = s_graph;

        if (!s_initialized || !s_nodesDataMap.containsKey(graphId) || graph == null)
            return;

        RouteSegment[] edges = s_edgesMap.get(graphId);
        MPNodeData[] nodesData = s_nodesDataMap.get(graphId);
        SparseArray<RouteSegment> cachedEdges = edgeCache.get(graphId);
        SparseArray<MPNodeData> cachedNodes = nodeCache.get(graphId);
        int cLen = nodesData.length;
        int eLen = edges.length;
        // The PathNode array grows by the cached node count, giving room for indices from cLen
        // upward.
        int nLen = nodesData.length + (cachedNodes == null ? 0 : cachedNodes.size());
        MPNodeData nd;
        int ni_index;
        PathNode[] nodes = new PathNode[nLen];
        Graph activeGraph = graph.findGraph(graphId);
        // The heap orders nodes by current distance, so poll returns the cheapest unsettled node.
        PriorityQueue<PathNode> nodesOrderedByDistance = new PriorityQueue<>(128, (a, b) -> compareByDistance(a, b));

        this.nodes = nodes;
        // The search origin becomes originIndex, where findShortestPath stops walking back.
        this.originIndex = start;

        // fill data
        for (int i = 0; i < nLen; i++)
        {
            nodes[i] = new PathNode();
            nodes[i].index = i;
            // nodeData holds the node's own data, which is null for nodes without edges.
            nodes[i].nodeData = getNodeData(nodesData, cachedNodes, cLen, i);
        }

        // avoidWayTypes must be non-null; any one of the three listed types turns on the stair
        // penalty below.
        boolean avoidsStairs = avoidWayTypes.contains("steps") || avoidWayTypes.contains("ladder") || avoidWayTypes.contains("escalator");

        /* Set calculation start parameters */
        PathNode node = nodes[start];
        node.distance = 0;

        // A multiplier of 1 leaves each highway speed unchanged.
        int selectedSpeed = 1;

        nodesOrderedByDistance.add(node);

        int i = 0;

        /* Start dijkstra */
        for (; i < nLen && nodesOrderedByDistance.size() != 0; i++)
        {
            ni_index = -1;
            node = nodesOrderedByDistance.poll();

            if (node != null)
            {
                ni_index = node.index;
            }

            // A null poll, or a node still at Double.MAX_VALUE, ends the search, since the heap
            // yields nothing cheaper after it.
            if (ni_index < 0 || nodes[ni_index].distance == Double.MAX_VALUE)
            {
                break;
            }

            PathNode ni = nodes[ni_index];
            // A polled node is settled: visited keeps later relaxations from changing its
            // distance.
            ni.visited = true;

            nd = getNodeData(nodesData, cachedNodes, cLen, ni_index);

            // A node with no data has no neighbours to relax.
            if (nd == null)
            {
                continue;
            }

            for (int j = 0, nbrCount = nd.toNodesIds.size(); j < nbrCount; j++)
            {
                int nj_index = nd.toNodesIds.get(j);
                int rji_index = nd.viaEdgesIds.get(j);

                PathNode nj = nodes[nj_index];

                // A blocked neighbour is marked visited, so the relaxation test below never
                // updates it, even though its edge is still costed.
                if (isBlocked(nj.index, accessibility, activeGraph, cLen))
                {
                    nj.visited = true;
                }

                // A blocked edge is not followed at all.
                if (isEdgeBlocked(rji_index, accessibility, activeGraph, eLen))
                {
                    continue;
                }

                double cost;
                double distance = getDistance(rji_index, activeGraph, eLen, cachedEdges);
                String highwayType = getHighwayType(rji_index, activeGraph, eLen, cachedEdges);
                double speed = MPHighway.toSpeed(getHighwayType(rji_index, activeGraph, eLen, cachedEdges)) * selectedSpeed;

                // The base cost is travel time: distance 12 at speed 3 costs 4.
                cost = distance / speed;

                int edgeCost = getNodeWaitTime(nj_index, activeGraph, cLen, cachedNodes) + getEdgeCost(rji_index, activeGraph, eLen, cachedEdges);

                // getBarrier must return non-null, since equals is called on its result. Cached
                // nodes get an empty barrier and no gate cost.
                String barrier = getNodeType(nj_index, activeGraph, cLen);

                if (barrier.equals("gate"))
                {
                    cost += 2.0;
                }
                else if (barrier.equals("gateElevator"))
                {
                    cost += 20.0;
                }

                // Handle penalties for stairs.
                final int stairMalus = 300; // Penalty added for each matching stairway, ramp or lift.
                // Exactly one penalty group applies per search. When avoiding stairs, a steps edge
                // of cost 4 becomes 304; otherwise wheelchair lifts and ramps take the 300
                // instead.
                if (avoidsStairs &&
                        (highwayType.equals("steps") || highwayType.equals("ladder") || highwayType.equals("escalator")))
                {
                    cost += stairMalus;
                }
                if (!avoidsStairs &&
                        (highwayType.equals("wheelchairlift") || highwayType.equals("wheelchairramp")))
                {
                    cost += stairMalus;
                }

                // The wait times of the neighbour and the edge are added only when their sum is
                // positive.
                if (edgeCost > 0)
                {
                    cost += edgeCost;
                }

                // Relaxation: with ni at 10 and cost 4, nj drops to 14 only if it was above 14 and
                // not yet settled.
                if (!nj.visited && nj.distance > ni.distance + cost)
                {
                    // A queued node leaves the queue before its key changes, so the heap keeps
                    // its order.
                    nodesOrderedByDistance.remove(nj);
                    nj.distance = ni.distance + cost;
                    // predecessor records the data of the node nj was reached from, which forms the
                    // chain findShortestPath follows back.
                    nj.predecessor = getNodeData(nodesData, cachedNodes, cLen, ni_index);
                    nj.edge = getEdge(edges, cachedEdges, eLen, rji_index);

                    // Added back with its new key: at most one queue entry per node.
                    nodesOrderedByDistance.add(nj);
                }
            }
        }

    }

    private static int compareByDistance(PathNode i, PathNode j)
    {
        return Double.compare(i.distance, j.distance);
    }

    /**
     * Indices at or past cLen are cached nodes, so cachedNodes must be non-null and hold that key;
     * other indices come from the graph.
     */
    private int getNodeWaitTime(int node, Graph graph, int cLen, SparseArray<MPNodeData> cachedNodes)
    {
        int waittime = 0;

        if (node >= cLen)
        {
            waittime = cachedNodes.get(node).waitTime;
        }
        else
        {
            waittime = graph.getNodeWaittime(node);
        }

        return waittime;
    }

    /**
     * Same split for edges at eLen: cached edges give their own waitTime.
     */
    private int getEdgeCost(int edge, Graph graph, int eLen, SparseArray<RouteSegment> cachedEdges)
    {
        int cost = 0;

        if (edge >= eLen)
        {
            cost = cachedEdges.get(edge).waitTime;
        }
        else
        {
            cost = graph.getWaittime(edge);
        }

        return cost;
    }

    private boolean isBlocked(int node, List<String> accessibility, Graph graph, int cLen)
    {
        boolean blocked = false;

        // Cached nodes are never treated as blocked.
        if (node >= cLen)
        {
            return blocked;
        }

        blocked = graph.isNodeBlocked(node, accessibility);

        return blocked;
    }

    private String getNodeType(int node, Graph graph, int cLen)
    {
        String barrierType = "";

        if (node >= cLen)
        {
            barrierType = "";
        }
        else
        {
            barrierType = graph.getBarrier(node);
        }

        return barrierType;
    }

    private String getHighwayType(int edge, Graph graph, int eLen, SparseArray<RouteSegment> cachedEdges)
    {
        String highwayType = null;

        if (edge >= eLen)
        {
            highwayType = cachedEdges.get(edge).highwayType;
        }
        else
        {
            highwayType = graph.getHighway(edge);
        }

        return highwayType;
    }

    private double getDistance(int edge, Graph graph, int eLen, SparseArray<RouteSegment> cachedEdges)
    {
        double distance = 0;

        if (edge >= eLen)
        {
            distance = cachedEdges.get(edge).distance;
        }
        else
        {
            distance = graph.getDistance(edge);
        }

        return distance;
    }

    private boolean isEdgeBlocked(int edge, List<String> accessibility, Graph graph, int eLen)
    {
        boolean blocked = false;

        // Cached edges are never treated as blocked.
        if (edge >= eLen)
        {
            return blocked;
        }

        blocked = graph.isEdgeBlocked(edge, accessibility);

        return blocked;
    }

    /**
     * Graph node indices read the init array, where unused slots are null.
     */
    private MPNodeData getNodeData(MPNodeData[] nodesData, SparseArray<MPNodeData> cachedNodes, int cLen, int i)
    {
        MPNodeData nodeData = null;

        if (i >= cLen)
        {
            nodeData = cachedNodes.get(i);
        }
        else
        {
            nodeData = nodesData[i];
        }

        return nodeData;
    }

    private RouteSegment getEdge(RouteSegment[] edges, SparseArray<RouteSegment> cachedEdges, int eLen, int i)
    {
        RouteSegment edge = null;

        if (i >= eLen)
        {
            edge = cachedEdges.get(i);
        }
        else
        {
            edge = edges[i];
        }

        return edge;
    }

    /**
     * Returns the shared map itself, which is null before init, so a caller's changes reach every
     * solver.
     */
    static HashMap<String, MPNodeData[]> getNodeDataMap()
    {
        return s_nodesDataMap;
    }

    /**
     * Extract edges from path nodes.
     *
     * @param pathSolution Dijkstra solution path of nodes.
     * @return Ordered list of edges describing the path.
     */
    final List<RouteSegment> collectSegments(List<MPNodeData> pathSolution)
    {
        // Walks from the last node down to the second, prepending each node's arrival edge: nodes
        // [s, a, b] give [edge into a, edge into b]. A one-node path gives an empty list. The
        // search must have run, since nodes is indexed by nodeId.
        ArrayList<RouteSegment> result;

        if (pathSolution.size() != 0)
        {
            result = new ArrayList<>(pathSolution.size() - 1);

            PathNode[] nodes = this.nodes;

            for (int i = pathSolution.size() - 1; i != 0; i--)
            {
                PathNode n = nodes[pathSolution.get(i).nodeId];
                result.add(0, n.edge);
            }
        }
        else
        {
            result = new ArrayList<>(0);
        }

        return result;
    }

    /**
     * Returns the nodes ordered from the search origin to destination. Returns null if the search
     * never ran or destination's chain breaks before reaching the origin.
     */
    final List<MPNodeData> findShortestPath(int destination)
    {
        List<MPNodeData> shortestPath = new ArrayList<>();

        PathNode[] nodes = this.nodes;

        if (nodes == null)
        {
            return null;
        }

        // destination must be a valid PathNode index. If its node has no data, the loop never runs
        // and null is returned.
        MPNodeData currentNode = nodes[destination].nodeData;
        shortestPath.add(0, currentNode);

        PathNode node;

        // Trace with origin 0 and path 0, 2, 5 from destination 5: node 5 is skipped as already
        // added, node 2 is prepended, node 0 stops the walk, and then the origin is prepended,
        // giving [0, 2, 5].
        for (; currentNode != null; currentNode = node.predecessor)
        {
            if (currentNode.nodeId == originIndex || currentNode.nodeId < 0)
            {
                break;
            }

            node = nodes[currentNode.nodeId];

            // Skip the node if it is the first node added to the path
            if (shortestPath.size() != 0 && (shortestPath.get(shortestPath.size() - 1).nodeId == currentNode.nodeId || currentNode.nodeId < 0))
            {
                continue;
            }

            shortestPath.add(0, currentNode);
        }

        // A null currentNode means a predecessor link ran out before the origin, so the
        // destination was not reached.
        if (currentNode != null)
        {
            shortestPath.add(0, nodes[originIndex].nodeData);
        }
        else
        {
            shortestPath = null;
        }

        return shortestPath;
    }

    /**
     * init must run first; an unknown graph id gives null.
     */
    static List<MPNodeData> getNodeList(String graphId)
    {
        return s_nodeLabelsMap.get(graphId);
    }
}
