// Stand-in for the maker's native common library (micommon), which can't be had: the status of a
// location source.
package com.mapspeople.micommon;

public enum MILocationSourceStatus {
    AVAILABLE,
    INITIALISING,
    NOT_INITIALIZED,
    UNAVAILABLE
}
