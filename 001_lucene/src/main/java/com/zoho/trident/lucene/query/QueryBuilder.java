/*
 * Accumulates Lucene boolean clauses from a series of chained calls and combines them into one
 * BooleanQuery. Each add method turns a field and some text into a query and appends it to one
 * shared list. The query is either an exact lowercased TermQuery or text parsed through
 * ZMailQueryParser with the stored analyzer, and it is wrapped with the caller's Occur or a fixed
 * one. build works only after at least one clause has been added, and it leaves the list intact,
 * so more clauses and later builds can follow.
 */
package com.zoho.trident.lucene.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

public class QueryBuilder {
    /**
     * Clauses in insertion order; build copies them into a new BooleanQuery each time it runs.
     */
    private final List<BooleanClause> clauses = new ArrayList<>();
    private final Analyzer analyzer;

    public QueryBuilder(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public QueryBuilder addTerm(String field, String term, BooleanClause.Occur occur) {
        // The term is lowercased but not passed through the analyzer, so it matches only an
        // indexed token equal to that exact lowercased string; for example "Invoice" looks up
        // "invoice".
        Query query = new TermQuery(new Term(field, term.toLowerCase()));
        clauses.add(new BooleanClause(query, occur));
        return this;
    }

    public QueryBuilder addMultiFieldTerm(
        String[] fields, String term, BooleanClause.Occur occur, BooleanClause.Occur innerFlagOccur) {
        // innerFlagOccur sets how the per-field queries combine: SHOULD lets any one field match,
        // while MUST requires every field to hold the term.
        BooleanQuery.Builder termQuery = new BooleanQuery.Builder();
        for (String field : fields) {
            termQuery.add(new TermQuery(new Term(field, term.toLowerCase())), innerFlagOccur);
        }
        clauses.add(new BooleanClause(termQuery.build(), occur));
        return this;
    }

    public QueryBuilder add(String field, String term, BooleanClause.Occur occur) {
        // Free text goes through the parser and analyzer rather than a raw TermQuery, so
        // tokenization and the parser's operators apply to it.
        ZMailQueryParser parser = new ZMailQueryParser(analyzer, field);
        Query query = parser.parse(term);
        clauses.add(new BooleanClause(query, occur));
        return this;
    }

    public QueryBuilder addMultiField(String[] fields, String term, BooleanClause.Occur occur) {
        ZMailQueryParser parser = getQueryParserFromFields(fields);
        Query query = parser.parse(term);
        clauses.add(new BooleanClause(query, occur));
        return this;
    }

    private ZMailQueryParser getQueryParserFromFields(String[] fields) {
        // A single field uses the single-field constructor; several fields each get weight 1.0, so
        // none is boosted over another.
        if (fields.length == 1) {
            return new ZMailQueryParser(analyzer, fields[0]);
        } else {
            Map<String, Float> fieldWeights = new HashMap<>(fields.length);
            for (String field : fields) {
                fieldWeights.put(field, 1.0f);
            }
            return new ZMailQueryParser(analyzer, fieldWeights);
        }
    }

    public QueryBuilder addMultiFieldDirect(String[] fields, String term, BooleanClause.Occur occur) {
        BooleanQuery.Builder innerQuery = new BooleanQuery.Builder();
        for (String field : fields) {
            Query termQuery = new TermQuery(new Term(field, term.toLowerCase()));
            // Every per-field clause is SHOULD, so the term matching in any one field satisfies
            // the inner query.
            innerQuery.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        clauses.add(new BooleanClause(innerQuery.build(), occur));
        return this;
    }

    public QueryBuilder addMultiValue(String field, String... values) {
        BooleanQuery.Builder innerQuery = new BooleanQuery.Builder();
        for (String value : values) {
            Query termQuery = new TermQuery(new Term(field, value.toLowerCase()));
            innerQuery.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        // FILTER restricts results without scoring; for example addMultiValue("tag", "A", "b")
        // adds FILTER(tag:a OR tag:b).
        clauses.add(new BooleanClause(innerQuery.build(), BooleanClause.Occur.FILTER));
        return this;
    }

    public QueryBuilder addRangeFilter(String field, String start, String end, boolean inclusive) {
        // The same inclusive flag applies to both ends of the string range.
        Query rangeQuery = TermRangeQuery.newStringRange(field, start, end, inclusive, inclusive);
        clauses.add(new BooleanClause(rangeQuery, BooleanClause.Occur.FILTER));
        return this;
    }

    public QueryBuilder addRangeFilter(String field, long min, long max) {
        // LongPoint ranges include both min and max, and they match only values indexed as
        // LongPoint in that field.
        Query rangeQuery = LongPoint.newRangeQuery(field, min, max);
        clauses.add(new BooleanClause(rangeQuery, BooleanClause.Occur.FILTER));
        return this;
    }

    public boolean isEmpty() {
        return clauses.isEmpty();
    }

    public Query build() {
        // Building with no clause throws instead of returning an empty BooleanQuery.
        if (clauses.isEmpty()) {
            throw new IllegalStateException("At least one clause must be added before building");
        }

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        for (BooleanClause clause : clauses) {
            builder.add(clause);
        }
        return builder.build();
    }
}
