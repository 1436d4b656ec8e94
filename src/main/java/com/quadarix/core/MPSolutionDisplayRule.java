/*
 * Names the three solution-wide display rules as enum constants.
 */
package com.quadarix.core;

/**
 * The display rules the SDK keeps for the whole solution, looked up by name.
 */
public enum MPSolutionDisplayRule {
    SELECTION_HIGHLIGHT,
    BUILDING_OUTLINE,
    POSITION_INDICATOR
}
