package com.zoho.trident.windows.lucene.model;

/**
 * One mail as the client sends it. Multi-valued fields are comma-separated, and a Boolean left
 * null keeps that field out of the document.
 */
public class Email {
    public String zuid;
    public String accId;
    public String id;
    public String fId;
    public String subject;
    public String senderName;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String sentBy;
    public String content;
    public String blockQuote;
    public String labelIds;
    public String attachmentNames;
    public String attachmentTypes;
    public String flag;
    public String priority;
    public String reminderType;
    public Long size;
    public Long rTime;
    public Boolean hasAttachments;
    public Boolean isPermalinkCreated;
    public Boolean forwarded;
    public Boolean replied;
    public Boolean hasInlineAttachments;
    public Boolean hasReminder;
    public Boolean isSpamOrTrash;
    public int commentCount;
}
