/*
 * renderedLocations is final, so the list object stays the same for the life of the instance and
 * changes only in place.
 */
package com.quadarix.core;

import java.util.ArrayList;

/**
 * What the render passes of a MapControl share: the locations the last pass drew and the adapter
 * that gives clusters their icons.
 */
final class RenderState {
    final ArrayList<MPLocation> renderedLocations = new ArrayList<>();
    MPClusterIconAdapter clusterIconAdapter;
}
