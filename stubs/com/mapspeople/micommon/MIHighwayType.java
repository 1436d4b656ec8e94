// Stand-in for the maker's native common library (micommon), which can't be had: the kind of way an
// edge of the route graph is.
package com.mapspeople.micommon;

public enum MIHighwayType {
    SERVICE,
    FOOTWAY,
    RESIDENTIAL,
    RAMP,
    STEPS,
    ELEVATOR,
    ESCALATOR,
    TRAVELATOR,
    WHEELCHAIRRAMP,
    WHEELCHAIRLIFT,
    LADDER,
    UNCLASSIFIED
}
