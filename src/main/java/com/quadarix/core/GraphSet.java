package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/// Set of graphs
final class GraphSet {

    @SerializedName("graphs")
    private final Graph[] graphs;

    Graph[] getGraphs ()
    {
        return graphs;
    }

    /// Find particular graph by id
    Graph findGraph(String graphId) {
        // Ids are compared ignoring case; the first match wins, and null means no graph has that
        // id.
        for (Graph graph: graphs) {
            if (graph.getGraphId().equalsIgnoreCase(graphId)) {
                return graph;
            }
        }
        return null;
    }

    /// Creates graph set by directly assigning member fields
    /// Used to create direct mapping of JSON data fields
    GraphSet (Graph[] graphs)
    {
        // The array is stored as given, without copying.
        this.graphs = graphs;
    }
}
