// Stand-in for the maker's native common library (micommon), which can't be had: the status flags
// of a location or group. A location or group whose status set lacks ACTIVE is inactive.
package com.mapspeople.micommon;

public enum MILocationStatus {
    ACTIVE
}
