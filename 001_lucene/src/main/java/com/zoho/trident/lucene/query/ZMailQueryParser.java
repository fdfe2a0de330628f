/*
 * Extends Lucene's SimpleQueryParser so that unmarked terms are all required and fields flagged as
 * wildcard-enabled in ZMailProperty never produce phrase queries. Both constructors set the
 * default operator, and both phrase hooks consult isWildcardEnabled before deferring to the
 * parent.
 */
package com.zoho.trident.lucene.query;

import com.zoho.trident.lucene.ZMailProperty;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.simple.SimpleQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class ZMailQueryParser extends SimpleQueryParser {

    public ZMailQueryParser(Analyzer analyzer, Map<String, Float> weights) {
        super(analyzer, weights);
        // MUST replaces the parser's default SHOULD, so text such as "budget report" requires both
        // words to match.
        setDefaultOperator(BooleanClause.Occur.MUST);
    }

    public ZMailQueryParser(Analyzer analyzer, String field) {
        super(analyzer, field);
        setDefaultOperator(BooleanClause.Occur.MUST);
    }

    @Override
    public Query createPhraseQuery(String field, String queryText) {
        // Returning null yields no phrase clause for this field; with several weighted fields, the
        // other fields still contribute their own phrase clauses.
        if (isWildcardEnabled(field)) {
            //No phrase query for wildcard-enabled fields
            return null;
        }
        return super.createPhraseQuery(field, queryText);
    }

    @Override
    public Query createPhraseQuery(String field, String queryText, int phraseSlop) {
        if (isWildcardEnabled(field)) {
           //No phrase query for wildcard-enabled fields
            return null;
        }
        return super.createPhraseQuery(field, queryText, phraseSlop);
    }

    private boolean isWildcardEnabled(String field) {
        // Looks up the property for the field name and checks it for the ENABLE_WILDCARD
        // attribute.
        ZMailProperty zMailProperty = ZMailProperty.findByFieldName(field);
        return zMailProperty.hasAttribute(ZMailProperty.FieldAttributes.ENABLE_WILDCARD);
    }
}
