package com.quadarix.core;

/**
 * Data holder with package-level fields and no logic.
 */
public class MPDerivedGeometry {
    @dh.c_2("type")
    String type;
    @dh.c_2("geodataId")
    String geodataId;
    @dh.c_2("geodataType")
    String geodataType;
    @dh.c_2("geometry")
    MPGeometry geometry;
}
