// Stand-in for the maker's native common library (micommon), which can't be had: a polygon as an
// outer ring and its holes.
package com.mapspeople.micommon;

import java.util.ArrayList;

public final class MIPolygon {
    private final MIPath outerRing;
    private final ArrayList<MIPath> innerRings;

    public MIPolygon(MIPath outerRing, ArrayList<MIPath> innerRings) {
        this.outerRing = outerRing;
        this.innerRings = innerRings;
    }

    public MIPath getOuterRing() {
        return outerRing;
    }

    public ArrayList<MIPath> getInnerRings() {
        return innerRings;
    }
}
