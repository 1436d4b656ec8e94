/*
 * Receives a route result: segment and node locations, modes, and an error.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface RouteCallback
{
    void onRouteResult(List<MPLocation> segments, List<MPLocation> routeNodes, List<String> modes, MIError errorMsg);
}
