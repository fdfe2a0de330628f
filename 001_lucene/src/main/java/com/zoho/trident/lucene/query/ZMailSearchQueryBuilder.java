/*
 * Turns an array of mail search filters into one Lucene query: free-text criteria become
 * multi-field or single-field clauses, and filter-type criteria become exact terms or numeric
 * ranges. addValueFilters walks the filters in order and adds text clauses to the shared
 * QueryBuilder at once. Folder, date-bound, size and spam/trash settings are instead stored in
 * instance fields and turned into filter clauses only after the loop, so bounds given by separate
 * filters merge into one range. Callers then call validate and build on the same instance.
 */
package com.zoho.trident.lucene.query;

import com.zoho.trident.lucene.EntityExtractor;
import com.zoho.trident.lucene.ZMailCustomAnalyzer;
import com.zoho.trident.lucene.ZMailProperty;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Holds per-query state in its fields, so each instance collects and builds a single query.
 */
public class ZMailSearchQueryBuilder {
    private final QueryBuilder builder;
    /**
     * Accepts a day, an English three-letter month abbreviation and a four-digit year. Each
     * instance has its own formatter, because SimpleDateFormat is not thread-safe. It parses in the
     * JVM default time zone, which matches the ZoneId.systemDefault() used in getToTimestamp.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

    /**
     * Raw date strings from FROM_DATE and TO_DATE filters, kept until the loop ends so that the
     * two bounds become one TIME range; null means that side is open.
     */
    private String fromDate;
    private String toDate;
    /**
     * Raw size strings from FROM_SIZE and TO_SIZE filters, read as whole megabytes when the range
     * is built; null means that side is open.
     */
    private String fromSize;
    private String toSize;
    /**
     * Stays false unless an INCLUDE_SPAM_TRASH filter carries exactly "true", and is never reset
     * to false.
     */
    private boolean includeSpamTrash = false;
    /**
     * Stays null until an IN_FOLDER filter arrives, so a non-null list always holds at least one
     * ID.
     */
    private List<String> folderIds = null;

    /**
     * Every instance shares the analyzer returned by ZMailCustomAnalyzer.getInstance, so text
     * clauses are analyzed by that single analyzer.
     */
    public ZMailSearchQueryBuilder() {
        Analyzer analyzer = ZMailCustomAnalyzer.getInstance();
        builder = new QueryBuilder(analyzer);
    }

    /**
     * A null or empty array skips the loop but still runs the deferred filters, so the query then
     * holds at least the spam/trash exclusion. A second call on the same instance adds the stored
     * folder, date and size filters again, because the fields keep their values.
     */
    public ZMailSearchQueryBuilder addValueFilters(ZMailSearchFilter[] valueFilters) throws Exception {
        if (valueFilters != null && valueFilters.length > 0) {
            for (ZMailSearchFilter valueFilter : valueFilters) {
                ZMailSearchCriteria searchCriteria = valueFilter.getSearchCriteria();
                String searchValue = valueFilter.getValue();
                // Multi-field criteria have their value classified first; when it is recognized as
                // an entity, the field list narrows and the value goes through the direct path
                // instead of the analyzed one.
                if (searchCriteria.isMultiField()) {
                    EntityExtractor.EntityType entityType = EntityExtractor.getEntityType(searchValue);
                    String[] fields = getFieldsFromSearchCriteria(searchCriteria, searchValue, entityType);
                    boolean useDirectQuery = entityType != EntityExtractor.EntityType.NONE;
                    if (searchCriteria.getOccur() == BooleanClause.Occur.MUST_NOT) {
                        doesNotContains(fields, searchValue, useDirectQuery);
                    } else if (searchCriteria.getOccur() == BooleanClause.Occur.FILTER) {
                        // Multi-field criteria have no filter handling, so a FILTER occur here
                        // always stops the whole build with an exception.
                        throw new Exception("Unhandled MailSearchFilter");
                    } else {
                        contains(fields, searchValue, useDirectQuery);
                    }
                } else {
                    // Looked up before the occur check, so even criteria that filter() only
                    // stores, such as IN_FOLDER or FROM_SIZE, must have a mapping or the loop
                    // throws.
                    ZMailProperty field = getFieldFromSearchCriteria(searchCriteria);
                    if (searchCriteria.getOccur() == BooleanClause.Occur.MUST_NOT) {
                        doesNotContains(field, searchValue);
                    } else if (searchCriteria.getOccur() == BooleanClause.Occur.FILTER) {
                        filter(searchCriteria, field, searchValue);
                    } else {
                        contains(field, searchValue);
                    }
                }
            }
        }
        // Runs only after every filter has been read, because the FROM_ and TO_ bounds may come
        // from different array entries.
        addFolderFilter();
        addDateRangeFilter();
        addSizeRangeFilter();
        // Added last and only when spam/trash was not requested; the IS_SPAM_OR_TRASH field must
        // hold "false" for a message to match.
        addSpamTrashFilter();
        return this;
    }

    /**
     * Throws when the underlying QueryBuilder reports that no clause was added; otherwise returns
     * this so it can be chained before build().
     */
    public ZMailSearchQueryBuilder validate() {
        if (builder.isEmpty()) {
            throw new IllegalStateException("At least one clause must be added before building");
        }
        return this;
    }

    public Query build() {
        return builder.build();
    }

    /**
     * Uses the bounds collected in the fields; the two-argument overload below does the
     * conversion.
     */
    private ZMailSearchQueryBuilder addSizeRangeFilter() throws Exception {
        return addSizeRangeFilter(fromSize, toSize);
    }

    private ZMailSearchQueryBuilder addDateRangeFilter() throws Exception {
        return addDateRangeFilter(fromDate, toDate);
    }

    private ZMailSearchQueryBuilder addSpamTrashFilter() {
        if (!includeSpamTrash) {
            this.builder.addTerm(ZMailProperty.IS_SPAM_OR_TRASH.getFieldName(), "false", BooleanClause.Occur.FILTER);
        }
        return this;
    }

    /**
     * With one ID an exact FILTER term is enough; with two or more, all IDs go to addMultiValue in
     * one call.
     */
    private ZMailSearchQueryBuilder addFolderFilter() {
        if (folderIds == null) {
            return this;
        }
        if (folderIds.size() == 1) {
            this.builder.addTerm(ZMailProperty.FOLDER_ID.getFieldName(), folderIds.get(0), BooleanClause.Occur.FILTER);
        } else {
            this.builder.addMultiValue(ZMailProperty.FOLDER_ID.getFieldName(), folderIds.toArray(new String[0]));
        }
        return this;
    }

    /**
     * Only default-branch criteria become a clause right away; the folder, bound, size and
     * spam/trash cases just record state for addValueFilters to apply after its loop.
     */
    private void filter(ZMailSearchCriteria searchCriteria, ZMailProperty field, String value) throws Exception {
        switch (searchCriteria) {
            case IN_FOLDER: {
                if (this.folderIds == null) {
                    this.folderIds = new ArrayList<>();
                }
                this.folderIds.add(value);
                break;
            }
            // A single DATE is applied at once as both bounds, giving a range from 00:00 to
            // 23:59:59.999 of that day. Example: a 24-hour day yields toTimestamp minus
            // fromTimestamp of 86,399,999 ms. A later DATE filter adds another, separate range.
            case DATE:
                this.addDateRangeFilter(value, value);
                break;
            case FROM_DATE:
                // A later FROM_DATE overwrites an earlier one; the same holds for TO_DATE,
                // FROM_SIZE and TO_SIZE.
                this.fromDate = value;
                break;
            case TO_DATE:
                this.toDate = value;
                break;
            case FROM_SIZE:
                this.fromSize = value;
                break;
            case TO_SIZE:
                this.toSize = value;
                break;
            case INCLUDE_SPAM_TRASH:
                // The check is case-sensitive, so "TRUE" or "yes" leaves spam and trash excluded.
                if ("true".equals(value)) {
                    this.includeSpamTrash = true;
                }
                break;
            default:
                addFilter(field, value);
                break;
        }
    }

    /**
     * Maps single-field criteria to one indexed property; both positive and "does not contain"
     * criteria map to the same field, since negation comes from the criteria's occur. Any criteria
     * not listed throws.
     */
    private ZMailProperty getFieldFromSearchCriteria(ZMailSearchCriteria searchCriteria) throws Exception {
        switch (searchCriteria) {
            case IN_FOLDER:
                return ZMailProperty.FOLDER_ID;
            case DATE:
            case FROM_DATE:
            case TO_DATE:
                return ZMailProperty.TIME;
            case FROM_SIZE:
            case TO_SIZE:
                return ZMailProperty.SIZE;
            case INCLUDE_SPAM_TRASH:
                return ZMailProperty.IS_SPAM_OR_TRASH;
            case HAS_INLINE_ATTACHMENT:
                return ZMailProperty.HAS_INLINE_ATTACHMENTS;
            case WITH_ATTACHMENT:
                return ZMailProperty.HAS_ATTACHMENTS;
            case FLAG:
                return ZMailProperty.FLAG;
            case PRIORITY:
                return ZMailProperty.PRIORITY;
            case FORWARDED:
                return ZMailProperty.FORWARDED;
            case REPLIED:
                return ZMailProperty.REPLIED;
            case WITH_COMMENTS:
                return ZMailProperty.HAS_COMMENTS;
            case WITH_PERMALINK:
                return ZMailProperty.IS_PERMALINK_CREATED;
            case TAG:
                return ZMailProperty.LABEL_IDS;
            case WITH_REMINDER:
                return ZMailProperty.HAS_REMINDER;
            case REMINDER_TYPE:
                return ZMailProperty.REMINDER_TYPE;
            case WITH_NOTES:
                return ZMailProperty.HAS_NOTES;
            case WITH_TASKS:
                return ZMailProperty.HAS_TASKS;
            case WITH_CHAT:
                return ZMailProperty.HAS_CHAT;
            case FLAGGED:
                return ZMailProperty.IS_FLAGGED;
            case ATTACHMENT_NAME:
            case ATTACHMENT_NAME_DOES_NOT_CONTAINS:
                return ZMailProperty.ATTACHMENT_NAME;
            case ATTACHMENT_TYPE:
                return ZMailProperty.ATTACHMENT_TYPE;
            default:
                throw new Exception("Unhandled MailSearchFilter");
        }
    }

    /**
     * Chooses the fields searched for a multi-field value. For recognized entities only the
     * full-value fields (and CONTENT_URLS for body search) are searched; otherwise the plain
     * fields are searched too. Each negative criteria shares the field list of its positive twin.
     */
    private String[] getFieldsFromSearchCriteria(ZMailSearchCriteria searchCriteria, String searchValue, EntityExtractor.EntityType entityType) {
        boolean isEntity = entityType != EntityExtractor.EntityType.NONE;
        switch (searchCriteria) {
            case TO_OR_CC:
            case TO_OR_CC_DOES_NOT_CONTAINS:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.TO_ADDRESS_FULL.getFieldName(),
                            ZMailProperty.CC_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.TO_ADDRESS.getFieldName(),
                        ZMailProperty.CC.getFieldName(),
                        ZMailProperty.TO_ADDRESS_FULL.getFieldName(),
                        ZMailProperty.CC_FULL.getFieldName()
                };
            case TO_DOES_NOT_CONTAINS:
            case TO:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.TO_ADDRESS_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.TO_ADDRESS.getFieldName(),
                        ZMailProperty.TO_ADDRESS_FULL.getFieldName()
                };
            case CC_DOES_NOT_CONTAINS:
            case CC:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.CC_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.CC.getFieldName(),
                        ZMailProperty.CC_FULL.getFieldName()
                };
            case FROM_DOES_NOT_CONTAINS:
            case FROM:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.FROM_ADDRESS_FULL.getFieldName(),
                            ZMailProperty.SENDER_NAME_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.FROM_ADDRESS.getFieldName(),
                        ZMailProperty.FROM_ADDRESS_FULL.getFieldName(),
                        ZMailProperty.SENDER_NAME.getFieldName(),
                        ZMailProperty.SENDER_NAME_FULL.getFieldName()
                };
            // Subject search ignores the entity check and always uses both subject fields.
            case SUBJECT_DOES_NOT_CONTAINS:
            case SUBJECT:
                return new String[] {
                        ZMailProperty.SUBJECT.getFieldName(),
                        ZMailProperty.SUBJECT_FULL.getFieldName()
                };
            case BCC:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.BCC_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.BCC.getFieldName(),
                        ZMailProperty.BCC_FULL.getFieldName()
                };
            case ORIGINAL_SENDER_IS:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.ORIGINAL_SENDER_FULL.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.ORIGINAL_SENDER.getFieldName(),
                        ZMailProperty.ORIGINAL_SENDER_FULL.getFieldName()
                };
            case EMAIL_DOES_NOT_CONTAINS:
            case EMAIL_CONTAINS:
                if (isEntity) {
                    return new String[] {
                            ZMailProperty.CONTENT_URLS.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.CONTENT.getFieldName(),
                        ZMailProperty.BLOCK_QUOTE.getFieldName(),
                        ZMailProperty.CONTENT_URLS.getFieldName()
                };
            // Any other multi-field criteria searches every address, name, subject and content
            // field, plus ATTACHMENT_NAME when the value is not an entity.
            default:
                if (isEntity) {
                    return new String[]{
                            ZMailProperty.TO_ADDRESS_FULL.getFieldName(),
                            ZMailProperty.CC_FULL.getFieldName(),
                            ZMailProperty.FROM_ADDRESS_FULL.getFieldName(),
                            ZMailProperty.SENDER_NAME_FULL.getFieldName(),
                            ZMailProperty.SUBJECT_FULL.getFieldName(),
                            ZMailProperty.BCC_FULL.getFieldName(),
                            ZMailProperty.ORIGINAL_SENDER_FULL.getFieldName(),
                            ZMailProperty.CONTENT_URLS.getFieldName()
                    };
                }
                return new String[] {
                        ZMailProperty.TO_ADDRESS.getFieldName(),
                        ZMailProperty.CC.getFieldName(),
                        ZMailProperty.TO_ADDRESS_FULL.getFieldName(),
                        ZMailProperty.CC_FULL.getFieldName(),
                        ZMailProperty.FROM_ADDRESS.getFieldName(),
                        ZMailProperty.FROM_ADDRESS_FULL.getFieldName(),
                        ZMailProperty.SENDER_NAME.getFieldName(),
                        ZMailProperty.SENDER_NAME_FULL.getFieldName(),
                        ZMailProperty.SUBJECT.getFieldName(),
                        ZMailProperty.SUBJECT_FULL.getFieldName(),
                        ZMailProperty.BCC.getFieldName(),
                        ZMailProperty.BCC_FULL.getFieldName(),
                        ZMailProperty.ORIGINAL_SENDER.getFieldName(),
                        ZMailProperty.ORIGINAL_SENDER_FULL.getFieldName(),
                        ZMailProperty.CONTENT.getFieldName(),
                        ZMailProperty.BLOCK_QUOTE.getFieldName(),
                        ZMailProperty.ATTACHMENT_NAME.getFieldName(),
                        ZMailProperty.CONTENT_URLS.getFieldName()
                };
        }
    }

    /**
     * A null value adds nothing, so such a filter drops out of the query instead of matching an
     * empty term.
     */
    private void addFilter(ZMailProperty field, String value) {
        if (value != null) {
            this.builder.addTerm(field.getFieldName(), value, BooleanClause.Occur.FILTER);
        }
    }

    /**
     * Single-field text goes to the builder's add method with MUST, so the field must match.
     */
    private ZMailSearchQueryBuilder contains(ZMailProperty field, String text) throws ParseException {
        this.builder.add(field.getFieldName(), text, BooleanClause.Occur.MUST);
        return this;
    }

    /**
     * The entity flag chooses addMultiFieldDirect over addMultiField; the occur is MUST in both
     * cases.
     */
    private ZMailSearchQueryBuilder contains(String[] field, String text, boolean useDirectQuery) throws ParseException {
        if (useDirectQuery) {
            this.builder.addMultiFieldDirect(field, text, BooleanClause.Occur.MUST);
        } else {
            this.builder.addMultiField(field, text, BooleanClause.Occur.MUST);
        }
        return this;
    }

    private ZMailSearchQueryBuilder doesNotContains(ZMailProperty field, String text) throws ParseException {
        this.builder.add(field.getFieldName(), text, BooleanClause.Occur.MUST_NOT);
        return this;
    }

    /**
     * Same routing as the positive multi-field overload, but with MUST_NOT so matching messages
     * are excluded.
     */
    private ZMailSearchQueryBuilder doesNotContains(String[] field, String text, boolean useDirectQuery) throws ParseException {
        if (useDirectQuery) {
            this.builder.addMultiFieldDirect(field, text, BooleanClause.Occur.MUST_NOT);
        } else {
            this.builder.addMultiField(field, text, BooleanClause.Occur.MUST_NOT);
        }
        return this;
    }

    /**
     * Sizes are whole megabytes turned into bytes; for example "5" gives 5 * 1024 * 1024 =
     * 5,242,880. A missing bound becomes 0 or Long.MAX_VALUE, and a non-numeric string makes
     * Long.parseLong throw NumberFormatException.
     */
    private ZMailSearchQueryBuilder addSizeRangeFilter(String fromSize, String toSize) {
        if (fromSize != null || toSize != null) {
            long lowerBound = fromSize == null ? 0 : Long.parseLong(fromSize) * 1024 * 1024;
            long upperBound = toSize == null ? Long.MAX_VALUE : Long.parseLong(toSize) * 1024 * 1024;

            this.builder.addRangeFilter(ZMailProperty.SIZE.getFieldName(), lowerBound, upperBound);
        }
        return this;
    }

    /**
     * Skipped when both bounds are null; with one bound the other side spans from 0 or up to
     * Long.MAX_VALUE.
     */
    private ZMailSearchQueryBuilder addDateRangeFilter(String fromDate, String toDate) throws Exception {
        if (fromDate != null || toDate != null) {
            long fromTimestamp = getFromTimestamp(fromDate);
            long toTimestamp = getToTimestamp(toDate);
            this.builder.addRangeFilter(ZMailProperty.TIME.getFieldName(), fromTimestamp, toTimestamp);
        }
        return this;
    }

    /**
     * A lower bound starts at midnight of the given day in the default zone, as returned by the
     * formatter.
     */
    private long getFromTimestamp(String fromDate) throws Exception {
        if (fromDate == null) return 0;
        return this.parseDateToTimestamp(fromDate);
    }

    /**
     * The upper bound is pushed to the last nanosecond of the day so that messages sent during
     * that day match; toEpochMilli truncates it to the ...999 millisecond. Without this, the end
     * bound would fall at midnight and drop most of that day.
     */
    private long getToTimestamp(String toDate) throws Exception {
        if (toDate == null) return Long.MAX_VALUE;
        // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next month
        // instead of failing, while text that does not match the pattern throws ParseException.
        Date date = dateFormat.parse(toDate);
        LocalDateTime endOfDay = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atTime(23, 59, 59, 999999999);
        return endOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Returns epoch milliseconds, the same unit the TIME range uses for its end bound.
     */
    private long parseDateToTimestamp(String dateString) throws Exception {
        Date date = dateFormat.parse(dateString);
        return date.toInstant().toEpochMilli();
    }
}
