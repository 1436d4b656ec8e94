/*
 * Receives nested lists of MPLocation together with an MIError value.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface LocationsReadyListener
{
    void onLocationsReady(List<List<MPLocation>> locations, MIError error);
}
