/*
 * Groups derived geometries by their geodataId when built, so a lookup returns every geometry that
 * shares an id, in input order. getGeometries hands out a fresh list, so changing it leaves the
 * index as it was, and an unknown id gives an empty list.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class GeometryIndex {
    private final HashMap< String, List<MPDerivedGeometry>> geometriesByKey = new HashMap<>();

    GeometryIndex(List<MPDerivedGeometry> geometries) {
        for (MPDerivedGeometry derivedGeometry : geometries) {
            List<MPDerivedGeometry> derivedGeometryMapValues = geometriesByKey.get(derivedGeometry.geodataId);
            if (derivedGeometryMapValues != null) {
                derivedGeometryMapValues.add(derivedGeometry);
                // Putting the same list back again is harmless, because the add above already
                // changed the stored list.
                geometriesByKey.put(derivedGeometry.geodataId, derivedGeometryMapValues);
            } else {
                // The singleton list is wrapped in an ArrayList because Collections.singletonList
                // cannot be changed, and later adds for this id would otherwise fail.
                derivedGeometryMapValues = new ArrayList<>(Collections.singletonList(derivedGeometry));
                geometriesByKey.put(derivedGeometry.geodataId, derivedGeometryMapValues);
            }
        }
    }

    final List<MPDerivedGeometry> getGeometries(String geodataId) {
        ArrayList<MPDerivedGeometry> returnList = new ArrayList<>();
        if (geometriesByKey.containsKey(geodataId)) {
            returnList.addAll(geometriesByKey.get(geodataId));
        }

        return returnList;
    }
}
