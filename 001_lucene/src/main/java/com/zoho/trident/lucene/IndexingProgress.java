/*
 * Mutable counter of indexed messages that also remembers the last message id and change id set;
 * the constructor's zuid and accId arguments are not stored.
 */
package com.zoho.trident.lucene;

class IndexingProgress {
    private long totalCount = 0;
    /**
     * The getters return these starting values until the matching setter is called.
     */
    private String lastMessageId = "";
    private String lastChangeId = "";

    public IndexingProgress(String zuid, String accId) {
        // Empty as of now
    }
    public void incrementCount() {
        totalCount++;
    }
    public void setLastChangeId(String changeId) {
        this.lastChangeId = changeId;
    }
    public void setLastMessageId(String messageId) {
        this.lastMessageId = messageId;
    }
    public long getTotalCount() {
        return totalCount;
    }
    public String getLastMessageId() {
        return lastMessageId;
    }
    public String getLastChangeId() {
        return lastChangeId;
    }
}
