/*
 * Immutable event carrying the current search query string.
 */
package com.beldenix.events;

public class OnSearchUpdate {

    private final String query;

    public OnSearchUpdate(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

}
