// Stand-in for the maker's native common library (micommon), which can't be had: a node of the
// route graph, as the path optimisation sees it.
package com.mapspeople.micommon;

public final class MINode {
    private final int id;
    private final MICoordinate coordinate;
    private final int floorIndex;
    private final boolean allowPathOptimization;

    /**
     * @param id                    the node's id in the route graph
     * @param coordinate            the node's position
     * @param floorIndex            the node's floor index
     * @param allowPathOptimization whether the optimisation may move or drop the node
     */
    public MINode(int id, MICoordinate coordinate, int floorIndex, boolean allowPathOptimization) {
        this.id = id;
        this.coordinate = coordinate;
        this.floorIndex = floorIndex;
        this.allowPathOptimization = allowPathOptimization;
    }

    public int getId() {
        return id;
    }

    public MICoordinate getCoordinate() {
        return coordinate;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public boolean getAllowPathOptimization() {
        return allowPathOptimization;
    }
}
