// Stand-in for the maker's native common library (micommon), which can't be had: a ring or line of
// coordinates.
package com.mapspeople.micommon;

import java.util.ArrayList;

public final class MIPath {
    private final ArrayList<MICoordinate> coordinates;

    public MIPath(ArrayList<MICoordinate> coordinates) {
        this.coordinates = coordinates;
    }

    public ArrayList<MICoordinate> getCoordinates() {
        return coordinates;
    }
}
