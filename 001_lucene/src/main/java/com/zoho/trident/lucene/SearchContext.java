/*
 * Holds a query, a start offset and the last FieldDoc returned.
 */
package com.zoho.trident.lucene;

import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.Query;

public class SearchContext {
    private final Query query;
    /**
     * The only non-final field, so setLastDoc can replace it after each page of results.
     */
    private FieldDoc lastDoc;
    private final int from;

    public SearchContext(Query query, FieldDoc lastDoc, int from) {
        this.query = query;
        this.lastDoc = lastDoc;
        this.from = from;
    }

    public Query getQuery() {
        return query;
    }

    public FieldDoc getLastDoc() {
        return lastDoc;
    }

    public void setLastDoc(FieldDoc lastDoc) {
        this.lastDoc = lastDoc;
    }

    public int getFrom() {
        return from;
    }
}
