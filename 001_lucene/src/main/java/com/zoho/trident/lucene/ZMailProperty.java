/*
 * Maps each mail attribute to a Lucene field name, an indexing kind and a set of flags, and turns
 * raw values into fields on a Lucene Document. addToDocument is the entry point. Multi-valued
 * constants split comma-separated input and add each piece. Single-valued ones add the value, then
 * pass the same value to a paired "Full" constant, so that for example the subject is indexed both
 * analyzed and as an unanalyzed string. addSingleValue picks the Lucene field form from the field
 * type and flags, and a static map built at class load resolves constants by field name.
 */
package com.zoho.trident.lucene;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;

public enum ZMailProperty {
    
    ZUID("zuid", FieldTypes.STORED_ONLY_FIELD),
    ACC_ID("accId", FieldTypes.STORED_ONLY_FIELD),
    
    MESSAGE_ID("messageId", FieldTypes.UNANALYZED_FIELD),
    
    FROM_ADDRESS("fromAddress", FieldTypes.ANALYZED_FIELD),
    /**
     * The plain FROM_ADDRESS constant names this one as its companion, so any value added there is
     * also added here untokenized.
     */
    FROM_ADDRESS_FULL("fromAddressFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.ENABLE_WILDCARD),
    SENDER_NAME("senderName", FieldTypes.ANALYZED_FIELD),
    SENDER_NAME_FULL("senderNameFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.ENABLE_WILDCARD),
    
    TO_ADDRESS("toAddress", FieldTypes.ANALYZED_FIELD),
    /**
     * Multi-valued, so addToDocument splits the input, and because this is one of the three
     * recipient "Full" fields the split also separates display names from addresses.
     */
    TO_ADDRESS_FULL("toAddressFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED, FieldAttributes.ENABLE_WILDCARD),
    CC("cc", FieldTypes.ANALYZED_FIELD),
    CC_FULL("ccFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED, FieldAttributes.ENABLE_WILDCARD),
    BCC("bcc", FieldTypes.ANALYZED_FIELD),
    BCC_FULL("bccFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED, FieldAttributes.ENABLE_WILDCARD),
    
    /**
     * Either IS_DATE_FIELD or IS_SORTABLE_OR_RETRIEVABLE alone sends the value down the sortable
     * numeric path; SIZE has neither and takes the plain numeric path.
     */
    TIME("time", FieldTypes.NUMERIC_FIELD, FieldAttributes.IS_DATE_FIELD,FieldAttributes.IS_SORTABLE_OR_RETRIEVABLE),
    SIZE("size",FieldTypes.NUMERIC_FIELD,FieldAttributes.IS_UPDATABLE_FIELD),
    CONTENT("content", FieldTypes.ANALYZED_CONTENT_FIELD, FieldAttributes.IS_INDEX_EMAIL_URL),
    BLOCK_QUOTE("blockQuote",FieldTypes.ANALYZED_CONTENT_FIELD, FieldAttributes.IS_INDEX_EMAIL_URL),
    SUBJECT("subject", FieldTypes.ANALYZED_FIELD),
    SUBJECT_FULL("subjectFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.ENABLE_WILDCARD),
    CONTENT_URLS("contentUrls", FieldTypes.ANALYZED_CONTENT_FIELD),
    
    HAS_ATTACHMENTS("hasAttachments", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    FOLDER_ID("folderId", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    FLAG("flag", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    IS_FLAGGED("isFlagged", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    HAS_INLINE_ATTACHMENTS("hasInlineAttachments", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    
    PRIORITY("priority", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    /**
     * The field name differs from the constant name, so findByFieldName needs "sentBy" to return
     * this constant.
     */
    ORIGINAL_SENDER("sentBy", FieldTypes.ANALYZED_FIELD),
    ORIGINAL_SENDER_FULL("sentByFull", FieldTypes.UNANALYZED_FIELD, FieldAttributes.ENABLE_WILDCARD),
    FORWARDED("forwarded", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    REPLIED("replied", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    HAS_COMMENTS("hasComments", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    IS_PERMALINK_CREATED("isPermalinkCreated", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    
    LABEL_IDS("labelId", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED, FieldAttributes.IS_UPDATABLE_FIELD),
    
    /**
     * Multi-valued but not one of the recipient fields, so names are split on commas only and each
     * piece is analyzed on its own.
     */
    ATTACHMENT_NAME("attachmentName", FieldTypes.ANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED),
    ATTACHMENT_TYPE("attachmentType", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_MULTI_VALUED),
    
    HAS_REMINDER("hasReminder", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    REMINDER_TYPE("watchType", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    HAS_NOTES("hasNotes", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    HAS_TASKS("hasTasks", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    HAS_CHAT("hasChat", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD),
    IS_SPAM_OR_TRASH("isSpamOrTrash", FieldTypes.UNANALYZED_FIELD, FieldAttributes.IS_UPDATABLE_FIELD);

    /**
     * Selects the branch addSingleValue takes to build the Lucene field.
     */
    public enum FieldTypes {
        ANALYZED_FIELD,
        ANALYZED_CONTENT_FIELD,
        UNANALYZED_FIELD,
        KEYWORD_FIELD,
        NUMERIC_FIELD,
        STORED_ONLY_FIELD
    }
    
    /**
     * Inside this enum only IS_MULTI_VALUED, IS_STORED, IS_DATE_FIELD, IS_SORTABLE_OR_RETRIEVABLE
     * and IS_INDEX_EMAIL_URL change how values are indexed; hasAttribute exposes every flag to
     * callers.
     */
    public enum FieldAttributes {
        IS_SORTABLE_OR_RETRIEVABLE,
        IS_UPDATABLE_FIELD,
        IS_MULTI_VALUED,
        IS_STORED,
        IS_DATE_FIELD,
        IS_LONG_VALUE,
        ENABLE_WILDCARD,
        IS_INDEX_EMAIL_URL
    }

    private final String fieldName;
    private final FieldTypes fieldType;
    private final EnumSet<FieldAttributes> attributes;
    /**
     * Written only during class initialization; all field names declared here are distinct, so no
     * entry overwrites another.
     */
    private static final Map<String, ZMailProperty> FIELD_NAME_CACHE = new HashMap<>();

    static {
        // Enum constants are built before this static block runs, so values() already holds every
        // constant here.
        for (ZMailProperty prop : values()) {
            FIELD_NAME_CACHE.put(prop.fieldName, prop);
        }
    }

    ZMailProperty(String fieldName, FieldTypes fieldType, FieldAttributes... attributes) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        // EnumSet.of needs a separate first element, so an empty varargs array must take the
        // noneOf branch; repeating attributes[0] inside the rest array is harmless because a set
        // ignores duplicates.
        this.attributes = attributes.length > 0 
            ? EnumSet.of(attributes[0], attributes) 
            : EnumSet.noneOf(FieldAttributes.class);
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldTypes getFieldType() {
        return fieldType;
    }

    public boolean hasAttribute(FieldAttributes attribute) {
        return attributes.contains(attribute);
    }

    /**
     * Case-sensitive lookup by the Lucene field name rather than the constant name; returns null
     * for an unknown name.
     */
    public static ZMailProperty findByFieldName(String fieldName) {
        return FIELD_NAME_CACHE.get(fieldName);
    }

    /**
     * Only these three fields get the display-name and address splitting; every other multi-valued
     * field uses the plain comma split.
     */
    private boolean isUnanalyzedAddressField() {
        switch (this) {
            case TO_ADDRESS_FULL:
            case CC_FULL:
            case BCC_FULL:
                return true;
            default:
                return false;
        }
    }

    private static List<String> splitAndCleanAddressFieldValue(String input) {
        String[] parts = input.split(",");
        List<String> cleaned = new ArrayList<>();

        for (String part : parts) {
            String trimmed = part.trim();

            int angleStart = trimmed.indexOf('<');
            int angleEnd = trimmed.indexOf('>');

            // A '>' must come after the '<'. A part such as "x>y<" therefore falls to the else
            // branch.
            if (angleStart >= 0 && angleEnd > angleStart) {
                String emailPart = trimmed.substring(angleStart + 1, angleEnd).trim();
                String displayPart = trimmed.substring(0, angleStart)
                        .replaceAll("[\"<>]", "")
                        .trim();

                if (!displayPart.isEmpty() && !displayPart.equalsIgnoreCase(emailPart)) {
                    cleaned.add(displayPart);
                }

                if (!emailPart.isEmpty()) {
                    cleaned.add(emailPart);
                }
            } else {
                String cleanedValue = cleanValue(trimmed);
                if (!cleanedValue.isEmpty()) {
                    cleaned.add(cleanedValue);
                }
            }
        }

        return cleaned;
    }

    /**
     * Quotes and angle brackets become spaces and whitespace runs collapse to one space. For
     * example, "\"Bob\"  <" becomes "Bob".
     */
    private static String cleanValue(String value) {
        return value.replaceAll("[\"<>]", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Empty or blank segments are skipped, so "a,,b, " gives [a, b].
     */
    private static List<String> splitSimpleMultiValue(String input) {
        String[] parts = input.split(",");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    public void addToDocument(Document doc, Object value) {
        // A null value adds nothing, and neither does the companion field.
        if (value == null) {
            return;
        }

        // Multi-valued input is turned into text and trimmed. A blank string adds no field, and
        // the early return means no companion is looked up.
        if (hasAttribute(FieldAttributes.IS_MULTI_VALUED)) {
            String valuesStr = value.toString().trim();
            if (!valuesStr.isEmpty()) {
                List<String> values;
                
                if (isUnanalyzedAddressField()) {
                    values = splitAndCleanAddressFieldValue(valuesStr);
                } else {
                    values = splitSimpleMultiValue(valuesStr);
                }
                
                for (String cleanedValue : values) {
                    addSingleValue(doc, cleanedValue);
                }
            }
            return;
        }

        addSingleValue(doc, value);

        // Companion constants return null here themselves, so this recursion stops after one
        // level.
        ZMailProperty fullField = getFullFieldCompanion();
        if (fullField != null) {
            fullField.addToDocument(doc, value);
        }
    }

    private ZMailProperty getFullFieldCompanion() {
        switch (this) {
            case FROM_ADDRESS:
                return FROM_ADDRESS_FULL;
            case SENDER_NAME:
                return SENDER_NAME_FULL;
            case TO_ADDRESS:
                return TO_ADDRESS_FULL;
            case CC:
                return CC_FULL;
            case BCC:
                return BCC_FULL;
            case SUBJECT:
                return SUBJECT_FULL;
            case ORIGINAL_SENDER:
                return ORIGINAL_SENDER_FULL;
            default:
                return null;
        }
    }

    private void addSingleValue(Document doc, Object value) {
        switch (fieldType) {
            case ANALYZED_FIELD:
                DocumentFieldHelper.addAnalyzedField(doc, fieldName, value.toString());
                break;
                
            case ANALYZED_CONTENT_FIELD:
                DocumentFieldHelper.addAnalyzedField(doc, fieldName, value.toString());
                // CONTENT and BLOCK_QUOTE also copy their whole text into contentUrls.
                // CONTENT_URLS has no IS_INDEX_EMAIL_URL flag, so that nested call does not
                // repeat.
                if (hasAttribute(FieldAttributes.IS_INDEX_EMAIL_URL)) {
                    CONTENT_URLS.addSingleValue(doc, value);
                }
                break;
                
            case UNANALYZED_FIELD:
                // No constant declared here carries IS_STORED, so every current unanalyzed field
                // goes through the helper. A StringField indexes the exact string as one token
                // and, with Store.YES, keeps it retrievable.
                boolean isStored = hasAttribute(FieldAttributes.IS_STORED);
                if (isStored) {
                    doc.add(new StringField(
                        fieldName, value.toString(), Field.Store.YES));
                } else {
                    DocumentFieldHelper.addUnanalyzedField(doc, fieldName, value.toString());
                }
                break;
                
            case KEYWORD_FIELD:
                DocumentFieldHelper.addKeywordField(doc, fieldName, value.toString());
                break;
                
            case NUMERIC_FIELD:
                // A value that is not a Number, such as the string "123", adds no field. longValue
                // drops fractions, so 12.9 is indexed as 12.
                if (value instanceof Number) {
                    long numValue = ((Number) value).longValue();
                    
                    boolean isSortableOrRetrievable = hasAttribute(FieldAttributes.IS_SORTABLE_OR_RETRIEVABLE);
                    boolean isDateField = hasAttribute(FieldAttributes.IS_DATE_FIELD);
                    
                    if (isSortableOrRetrievable || isDateField) {
                        DocumentFieldHelper.addNumericSortableField(doc, fieldName, numValue);
                    } else {
                        DocumentFieldHelper.addNumericField(doc, fieldName, numValue);
                    }
                }
                break;
                
            case STORED_ONLY_FIELD:
                // A StoredField can be read back from a hit but cannot be searched on.
                doc.add(new StoredField(fieldName, value.toString()));
                break;
        }
    }
}
