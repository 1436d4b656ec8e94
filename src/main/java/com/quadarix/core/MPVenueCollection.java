/*
 * Keeps the venue list in order, so the default is whichever venue is first; merge updates venues
 * in place by id and appends new ones.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The venues of a solution. The first venue listed is the default one.
 */
public class MPVenueCollection {

    private final ArrayList<MPVenue> venues;

    MPVenueCollection(ArrayList<MPVenue> venues) {
        this.venues = venues;
    }

    /**
     * Adds the other collection's venues; a venue with an id already here replaces that one.
     */
    void merge(MPVenueCollection other) {
        // Example: [A, B] merged with [B', C] becomes [A, B', C], with B' taking B's slot so the
        // default venue stays first. If the other collection lists an id twice, the later entry
        // replaces the earlier one.
        for (MPVenue venue : other.venues) {
            boolean replaced = false;
            for (int i = 0; i < venues.size() && !replaced; i++) {
                if (venues.get(i).getId().equals(venue.getId())) {
                    venues.set(i, venue);
                    replaced = true;
                }
            }
            if (!replaced) {
                venues.add(venue);
            }
        }
    }

    public List<MPVenue> getVenueList() {
        return venues;
    }

    public MPVenue getDefaultVenue() {
        return venues.isEmpty() ? null : venues.get(0);
    }

    /**
     * Graph ids are compared ignoring case.
     */
    MPVenue getVenueByGraphId(String graphId) {
        for (MPVenue venue : venues) {
            // A venue without a graph id never matches, and a null argument matches nothing,
            // giving null.
            if (venue.getGraphId() != null && venue.getGraphId().equalsIgnoreCase(graphId)) {
                return venue;
            }
        }
        return null;
    }
}
