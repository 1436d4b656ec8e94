// Stand-in for the maker's native common library (micommon), which can't be had: a location query.
// A query without text matches every location; a text matches the locations whose name, aliases,
// description, external id, type name or groups' names and aliases contain it, ignoring case.
package com.mapspeople.micommon;

public final class MIQuery {
    private String query;

    public MIQuery() {
    }

    /**
     * @param query the text to search for; null or empty matches every location
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
