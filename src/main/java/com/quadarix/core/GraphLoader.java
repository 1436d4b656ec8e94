/*
 * Loads a solution's graphs and parses them into a GraphSet. Before handing the set to the caller,
 * it rewrites every graph's edge data so that each entry joins exactly two consecutive nodes.
 * setListener starts the load with an inner callback that routes the result through deliverResult.
 * That method fills the graphConnections field in one pass, then writes int arrays back into the
 * same Graph objects in a second pass. graphConnections is shared state, reused and cleared on
 * every delivery.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads graph data from the graph URL and rewrites each graph's edge data before passing the
 * result on.
 */
final class GraphLoader extends CachedDataLoader<GraphSet> {

    /**
     * Holds one list per graph, in graph order. Each list holds [node pair, edge list] entries as
     * boxed lists until the second pass of deliverResult turns them back into arrays.
     */
    private final ArrayList graphConnections;

    GraphLoader(WeakReference contextRef, String baseDir, String variant) {
        super(contextRef, baseDir, variant);
        this.useCompositeKey = false;
        this.errorCode = MIError.DATALOADER_GRAPHS_OFFLINE_DATA_NOT_FOUND;

        this.url = SyncUrls.graphUrl(this.baseDir, this.variant);
        this.graphConnections = new ArrayList();
    }

    @Override
    protected final void setListener(ResultCallback<GraphSet> callback) {
        GraphLoader loader = this;
        // Results go through deliverResult, which converts the edge data and then calls the
        // callback.
        load(url, (ResultCallback<GraphSet>) (result, error) -> {
            loader.deliverResult(callback, result, error);
        });
    }

    protected final void setLanguage(String variant) {
        this.variant = variant;
        // Only the next load uses the new URL.
        url = SyncUrls.graphUrl(baseDir, variant);
    }

    @Override
    protected final GraphSet parseStream(InputStream in) {
        Graph[] graphs = MPJsonParser.parse(in, new ShapeArrayStreamToken().getType());
        // A failed parse yields null, not an empty GraphSet.
        return graphs != null ? new GraphSet(graphs) : null;
    }

    @Override
    protected final GraphSet parseString(String str) {
        Graph[] graphs = MPJsonParser.parse(str, new ShapeArrayStringToken().getType());
        return graphs != null ? new GraphSet(graphs) : null;
    }

    /*
     * Converts the edge data of each graph into list tuples of consecutive node pairs and their
     * (non-negative) edge values, then writes them back to the graph as int arrays.
     */
    private void deliverResult(final ResultCallback<GraphSet> callback, GraphSet result, MIError error) {
        // With a null result nothing is converted, and graphConnections keeps the lists from the
        // previous delivery.
        if (result != null) {
            // Cleared so that index gi below matches the order of graphs.
            this.graphConnections.clear();
            Graph[] graphs = result.getGraphs();
            // graphConnections is already cleared here, so a set with no graphs leaves it empty.
            if (graphs != null && graphs.length != 0) {
                for (Graph graph : graphs) {
                    ArrayList connections = new ArrayList();
                    // Each entry is two int arrays: edge[0] lists the nodes in order and edge[1]
                    // the edge values. An entry with an empty node array yields nothing, because
                    // edgeNum is then -1.
                    for (int[][] edge : graph.getEdgeData()) {
                        int[] nodes = edge[0];
                        int[] edges = edge[1];
                        // n nodes give n - 1 consecutive pairs. For example, [4, 7, 9] gives (4,
                        // 7) and (7, 9). A single node gives none.
                        int edgeNum = nodes.length - 1;

                        for (int ej = 0; ej < edgeNum; ++ej) {
                            // Each pair is a two-item list: first the node tuple as a List, then
                            // the clamped edge list.
                            ArrayList pair = new ArrayList();

                            Integer[] nodeTuple = new Integer[2];
                            nodeTuple[0] = nodes[ej];
                            nodeTuple[1] = (nodes[ej + 1]);
                            pair.add(Arrays.asList(nodeTuple)); // my_nodes = [0, 1], [1, 2] ...

                            // Every pair gets the whole edge list, with negative values clamped to
                            // 0. For example, [-1, 3] becomes [0, 3].
                            ArrayList<Integer> edgeList = new ArrayList<>(edges.length);
                            for (int edge1 : edges) {
                                edge1 = edge1 < 0 ? 0 : edge1;
                                edgeList.add(edge1);
                            }

                            pair.add(edgeList);
                            connections.add(pair); // my_connections = [[0, 2], [1, 2]] ...
                        }
                    }

                    // Added even when the graph yields no pairs, so every graph keeps a slot at
                    // its own index.
                    this.graphConnections.add(connections);
                }

                // Second pass: converts the lists back to int arrays and writes them into the same
                // Graph objects, so the callback sees the converted data.
                for (int gi = 0, giMax = graphs.length; gi < giMax; ++gi) {
                    // Each entry is a List of [List of Integer, List of Integer] built above, and
                    // unboxing with (int) needs every element to be an Integer.
                    List connections = (List) this.graphConnections.get(gi);
                    int edgeSetLen = connections.size();
                    // For example, nodes [4, 7, 9] with edges [-1, 3] become two entries, [[4, 7],
                    // [0, 3]] and [[7, 9], [0, 3]]. So the second dimension is always 2 and every
                    // node array has length 2.
                    int[][][] edgeSet = new int[edgeSetLen][2][];
                    for (int cj = 0, cjMax = edgeSet.length; cj < cjMax; ++cj) {
                        List nodes = (List) ((List) connections.get(cj)).get(0);
                        List edges = (List) ((List) connections.get(cj)).get(1);
                        int[][] edge = edgeSet[cj];
                        int nodeLen = nodes.size();
                        int edgeLen = edges.size();
                        edge[0] = new int[nodeLen]; // Node tuple
                        edge[1] = new int[edgeLen]; // Edge tuple

                        int ek = 0;
                        for (Object node : nodes)
                            edge[0][ek++] = (int) node;

                        ek = 0;
                        for (Object edge2 : edges)
                            edge[1][ek++] = (int) edge2;
                    }

                    // The new edge data has one entry per consecutive node pair.
                    graphs[gi].setEdgeData(edgeSet);
                }
            }
        }

        // Always called, even when result is null, with whatever error was passed in.
        callback.onComplete(result, error);
    }
}
