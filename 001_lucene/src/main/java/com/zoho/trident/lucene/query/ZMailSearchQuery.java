/*
 * Carries one search request: an array of criterion filters, paging through from and limit, a
 * sort-by-time flag, and identifiers. The overloaded constructors chain, so each one sets
 * sessionId, filters and limit first. from defaults to 0 and sortByTime to true unless they are
 * given. zuid and accId are set only through their setters.
 */
package com.zoho.trident.lucene.query;

public class ZMailSearchQuery {
    private String zuid;
    private String accId;
    private String sessionId;
    private ZMailSearchFilter[] searchFilters;
    private int from;
    private int limit;
    /**
     * Defaults to true, so new ZMailSearchQuery(id, filters, 20) starts at 0 with limit 20 and is
     * sorted by time.
     */
    private boolean sortByTime = true;

    public ZMailSearchQuery() {
    }

    public ZMailSearchQuery(String sessionId, ZMailSearchFilter[] searchFilters, int limit) {
        this.searchFilters = searchFilters;
        this.limit = limit;
        this.sessionId = sessionId;
    }

    public ZMailSearchQuery(String sessionId, ZMailSearchFilter[] searchFilters, int limit, boolean sortByTime) {
        this(sessionId, searchFilters, limit);
        this.sortByTime = sortByTime;
    }

    public ZMailSearchQuery(String sessionId, ZMailSearchFilter[] searchFilters, int from, int limit) {
        // Chaining to the three-argument constructor keeps sortByTime at its default of true.
        this(sessionId, searchFilters, limit);
        this.from = from;
    }

    public ZMailSearchQuery(String sessionId, ZMailSearchFilter[] searchFilters, int from, int limit, boolean sortByTime) {
        this(sessionId, searchFilters, limit, sortByTime);
        this.from = from;
    }

    public String getZuid() {
        return zuid;
    }

    public String getAccId() {
        return accId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZMailSearchFilter[] getSearchFilters() {
        // Returns the stored array itself, so changes to its elements are visible through this
        // query.
        return searchFilters;
    }

    public int getFrom() {
        return from;
    }

    public int getLimit() {
        return limit;
    }

    public boolean getIsSortByTime() {
        return sortByTime;
    }

    public void setZuid(String zuid) {
        this.zuid = zuid;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

}
