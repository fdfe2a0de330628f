/*
 * Mutable bean carrying the identifying fields and relevance score of one indexed document; every
 * field starts as null and is filled only through its setter.
 */
package com.zoho.trident.lucene;

/**
 * A meta holder for the fields in indexed document
 */
public class EmailDocument {

    private String messageId;
    private String zuid;
    private String accId;
    private String time;
    /**
     * Boxed rather than a primitive, so getScore returns null, not zero, until setScore is called.
     */
    private Float score;

    public String getMessageId() {
        return messageId;
    }

    public String getZuid() {
        return zuid;
    }

    public String getAccId() {
        return accId;
    }

    public String getTime() {
        return time;
    }

    public Float getScore() {
        return score;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setZuid(String zuid) {
        this.zuid = zuid;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setScore(Float score) {
        this.score = score;
    }
}
