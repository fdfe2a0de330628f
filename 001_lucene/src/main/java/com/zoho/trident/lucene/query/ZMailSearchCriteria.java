/*
 * Lists the criteria a mail search request can carry, each with an integer code and the way its
 * clause joins the combined query. The constructors fill in defaults. Criteria given only a
 * multi-field flag get MUST, and criteria given only an Occur keep isMultiField false. Those given
 * only a code leave occur null and isMultiField false. isContentSearch picks out the body-text
 * criteria.
 */
package com.zoho.trident.lucene.query;

import static org.apache.lucene.search.BooleanClause.Occur.FILTER;
import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;

import org.apache.lucene.search.BooleanClause.Occur;

public enum ZMailSearchCriteria {
    /**
     * Text criteria use the two-argument constructor, which sets MUST, and they search several
     * fields.
     */
    CONTAINS(0, true),
    FROM(1, true),
    /**
     * FILTER criteria restrict results without affecting scoring.
     */
    IN_FOLDER(2, FILTER),
    TAG(3, FILTER),
    TO_OR_CC(4, true),
    SUBJECT(5, true),
    EMAIL_CONTAINS(6, true),
    /**
     * Built from the code alone, so getOccur returns null here, as it does for ATTACHMENT_CONTENT
     * and IN_SHARED_WITH_ME_FOLDER.
     */
    ATTACHMENT_NAME(7),
    ATTACHMENT_CONTENT(8),
    ORIGINAL_SENDER_IS(9, true),
    ATTACHMENT_TYPE(10, FILTER),
    DATE(11, FILTER),
    FROM_DATE(12, FILTER),
    TO_DATE(13, FILTER),
    TO(14, true),
    CC(15, true),
    WITH_REMINDER(16, FILTER),
    REMINDER_TYPE(17, FILTER),
    //Below enum values are not a normal search criterias. It is subtracting the actual search.
    FROM_DOES_NOT_CONTAINS(18, true, MUST_NOT),
    TO_OR_CC_DOES_NOT_CONTAINS(19, true, MUST_NOT),
    SUBJECT_DOES_NOT_CONTAINS(20, true, MUST_NOT),
    EMAIL_DOES_NOT_CONTAINS(21, true, MUST_NOT),
    /**
     * The two attachment exclusions use MUST_NOT but keep isMultiField false.
     */
    ATTACHMENT_NAME_DOES_NOT_CONTAINS(22, MUST_NOT),
    ATTACHMENT_CONTENT_DOES_NOT_CONTAINS(23, MUST_NOT),
    TO_DOES_NOT_CONTAINS(24, true, MUST_NOT),
    CC_DOES_NOT_CONTAINS(25, true, MUST_NOT),

    FORWARDED(26, FILTER),
    PRIORITY(27, FILTER),
    FLAGGED(28, FILTER),
    WITH_ATTACHMENT(29, FILTER),
    REPLIED(30, FILTER),
    FLAG(31, FILTER),
    HAS_INLINE_ATTACHMENT(32, FILTER),
    WITH_COMMENTS(33, FILTER),

    BCC(34, true),
    FROM_SIZE(35, FILTER),
    TO_SIZE(36, FILTER),
    IN_SHARED_WITH_ME_FOLDER(37),

    WITH_NOTES(38, FILTER),
    WITH_TASKS(39, FILTER),
    WITH_CHAT(40, FILTER),

    INCLUDE_SPAM_TRASH(41, FILTER),

    WITH_PERMALINK(43, FILTER);

    /**
     * Explicit code returned by getValue and independent of ordinal; WITH_PERMALINK has ordinal 42
     * but code 43.
     */
    private final int value;
    /**
     * Not final because only some constructors assign it; the others leave it at the default
     * false.
     */
    private boolean isMultiField;
    private Occur occur;

    ZMailSearchCriteria(int value, boolean isMultiField, Occur occur) {
        this(value);
        this.isMultiField = isMultiField;
        this.occur = occur;
    }

    ZMailSearchCriteria(int value, boolean isMultiField) {
        this(value);
        this.isMultiField = isMultiField;
        occur = MUST;
    }

    ZMailSearchCriteria(int value, Occur occur) {
        this(value);
        this.occur = occur;
    }

    ZMailSearchCriteria(int value) {
        this.value = value;
    }

    public boolean isMultiField() {
        return isMultiField;
    }

    public Occur getOccur() {
        return occur;
    }

    public int getValue() {
        return value;
    }

    public boolean isContentSearch() {
        // True for CONTAINS, EMAIL_CONTAINS and EMAIL_DOES_NOT_CONTAINS, and false for every other
        // constant.
        switch (this) {
            case CONTAINS:
            case EMAIL_CONTAINS:
            case EMAIL_DOES_NOT_CONTAINS:
                return true;
            default:
                return false;
        }
    }

}
