/*
 * Immutable result of a batch indexing call: a status string, an int count and a map of
 * ProgressDetail values, each recording a count, the last message and change ids, and whether
 * initial sync finished.
 */
package com.zoho.trident.lucene;

import java.util.Map;

public class IndexBatchResponse {
    private final String status;
    private final int count;
    /**
     * Kept as passed, not copied, so later changes to the caller's map show through
     * getProgressDetails.
     */
    private final Map<String, ProgressDetail> progressDetails;
    public IndexBatchResponse(String status, int count, Map<String, ProgressDetail> progressDetails) {
        this.status = status;
        this.count = count;
        this.progressDetails = progressDetails;
    }
    public String getStatus() {
        return status;
    }
    public int getCount() {
        return count;
    }
    public Map<String, ProgressDetail> getProgressDetails() {
        return progressDetails;
    }
    /**
     * Progress snapshot for one zuid and accId pair; every field is final and set once in the
     * constructor.
     */
    public static class ProgressDetail {
        private final String zuid;
        private final String accId;
        /**
         * A long, unlike the outer int count, so this total can go past the int range.
         */
        private final long count;
        private final String lastMessageId;
        private final String lastChangeId;
        private final boolean initialSyncCompleted;
        public ProgressDetail(String zuid, String accId, long count,String lastMessageId,String lastChangeId, boolean initialSyncCompleted) {
            this.zuid = zuid;
            this.accId = accId;
            this.count = count;
            this.lastMessageId = lastMessageId;
            this.lastChangeId = lastChangeId;
            this.initialSyncCompleted = initialSyncCompleted;
        }
        public String getZuid() {
            return zuid;
        }
        public String getAccId() {
            return accId;
        }

        public long getCount() {
            return count;
        }

        public String getLastChangeId() {
            return lastChangeId;
        }
        public String getLastMessageId() {
            return lastMessageId;
        }

        public boolean isInitialSyncCompleted() {
            return initialSyncCompleted;
        }
    }
}
