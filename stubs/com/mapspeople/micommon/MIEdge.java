// Stand-in for the maker's native common library (micommon), which can't be had: an edge of the
// route graph, from node u to node v.
package com.mapspeople.micommon;

public final class MIEdge {
    private final MINode u;
    private final MINode v;
    private final MIHighwayType highwayType;
    private final int distance;
    private final String context;
    private final int waittime;

    /**
     * @param u           the start node
     * @param v           the end node
     * @param highwayType the kind of way
     * @param distance    the length in millimetres
     * @param context     the edge's context
     * @param waittime    the wait time on the edge
     */
    public MIEdge(MINode u, MINode v, MIHighwayType highwayType, int distance, String context, int waittime) {
        this.u = u;
        this.v = v;
        this.highwayType = highwayType;
        this.distance = distance;
        this.context = context;
        this.waittime = waittime;
    }

    public MINode getU() {
        return u;
    }

    public MINode getV() {
        return v;
    }

    public MIHighwayType getHighwayType() {
        return highwayType;
    }

    public int getDistance() {
        return distance;
    }

    public String getContext() {
        return context;
    }

    public int getWaittime() {
        return waittime;
    }
}
