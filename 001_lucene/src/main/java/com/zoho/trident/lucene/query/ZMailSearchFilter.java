/*
 * Pairs one search criterion with the raw string value to search for; the no-argument constructor
 * leaves both null, and no setters exist.
 */
package com.zoho.trident.lucene.query;

public class ZMailSearchFilter {
    private ZMailSearchCriteria searchCriteria;
    private String value;

    public ZMailSearchFilter() {
    }

    public ZMailSearchFilter(ZMailSearchCriteria searchCriteria, String value) {
        this.searchCriteria = searchCriteria;
        this.value = value;
    }

    public ZMailSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public String getValue() {
        return value;
    }
}
