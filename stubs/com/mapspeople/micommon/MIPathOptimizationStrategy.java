// Stand-in for the maker's native common library (micommon), which can't be had: the ways a path
// may be optimised.
package com.mapspeople.micommon;

public enum MIPathOptimizationStrategy {
    LINEOFSIGHT,
    ALWAYSOPTIMIZE,
    OVERSHOOTPREVENTION
}
