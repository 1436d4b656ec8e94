package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * A GeoJSON geometry: a point, a polygon or a multipolygon. MPJsonParser reads one by its
 * GeoJSON "type" (see {@link MPLocationGeometryDeserializer}).
 */
public abstract class MPGeometry {

    /**
     * @param latLng the point to test
     * @return true if the point lies within this geometry
     */
    public abstract boolean isInside(MPLatLng latLng);

    /**
     * @return the area in square metres
     */
    public abstract float getArea();
}
