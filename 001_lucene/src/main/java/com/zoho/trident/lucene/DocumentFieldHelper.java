package com.zoho.trident.lucene;

import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * Adds one value to a document in the form its ZMailProperty field type needs.
 */
public final class DocumentFieldHelper {

    private DocumentFieldHelper() {
    }

    /**
     * Tokenized by ZMailCustomAnalyzer for this field name when the writer indexes it; not stored.
     */
    public static void addAnalyzedField(Document doc, String fieldName, String value) {
        doc.add(new TextField(fieldName, value, Field.Store.NO));
    }

    /**
     * The whole value as one lowercased token, matching the lowercased terms that searches use.
     */
    public static void addUnanalyzedField(Document doc, String fieldName, String value) {
        doc.add(new StringField(fieldName, value.toLowerCase(Locale.ROOT), Field.Store.NO));
    }

    /**
     * The exact value as one token, stored so it can be read back from a hit.
     */
    public static void addKeywordField(Document doc, String fieldName, String value) {
        doc.add(new StringField(fieldName, value, Field.Store.YES));
    }

    /**
     * A point for range filters and a doc value for sorting by this field.
     */
    public static void addNumericSortableField(Document doc, String fieldName, long value) {
        doc.add(new LongPoint(fieldName, value));
        doc.add(new NumericDocValuesField(fieldName, value));
    }

    /**
     * A point for range filters only.
     */
    public static void addNumericField(Document doc, String fieldName, long value) {
        doc.add(new LongPoint(fieldName, value));
    }
}
