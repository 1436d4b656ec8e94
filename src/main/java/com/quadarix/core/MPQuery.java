/*
 * Wraps an MIQuery that the location service reads directly; Builder.build() always returns a
 * query with no settings, which matches every location.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MIQuery;

/**
 * A location query. A query built without settings matches every location.
 */
public class MPQuery {

    /**
     * The query as the location service reads it.
     */
    public final MIQuery miQuery = new MIQuery();

    public MPQuery() {
    }

    /**
     * @return the names of the settings this query uses, comma separated; empty when it uses none
     */
    public String describe() {
        String query = miQuery.getQuery();
        // Reports "query" only when miQuery holds a non-empty query string; null and "" both give
        // an empty description.
        return query == null || query.isEmpty() ? "" : "query";
    }

    public static final class Builder {

        public MPQuery build() {
            return new MPQuery();
        }
    }
}
