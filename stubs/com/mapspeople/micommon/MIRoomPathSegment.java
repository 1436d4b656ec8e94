// Stand-in for the maker's native common library (micommon), which can't be had: the edges of a path
// that run through one room, with the room's outline and obstacles.
package com.mapspeople.micommon;

import java.util.ArrayList;

public final class MIRoomPathSegment {
    private final MIPolygon room;
    private final ArrayList<MIEdge> edges;

    /**
     * @param room  the room's outline, with its obstacles as holes
     * @param edges the path's edges in the room, in path order
     */
    public MIRoomPathSegment(MIPolygon room, ArrayList<MIEdge> edges) {
        this.room = room;
        this.edges = edges;
    }

    public MIPolygon getRoom() {
        return room;
    }

    public ArrayList<MIEdge> getEdges() {
        return edges;
    }
}
