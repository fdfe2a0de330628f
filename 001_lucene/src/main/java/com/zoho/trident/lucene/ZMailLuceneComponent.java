/*
 * Keeps a Lucene index of mail documents in a file-system directory, optionally encrypted. Batches
 * of property/value arrays become documents keyed by a composite _id, and per-account progress
 * counters ride along in the writer's commit user data. Filter queries run through a
 * SearcherManager with session-based paging. Exactly one IndexWriter and one SearcherManager are
 * live at a time; a mode switch commits, closes both and reopens them with another config.
 * Progress is read either from the last durable commit or from the writer's live,
 * not-yet-committed data, and nothing becomes durable until commit is called.
 */
package com.zoho.trident.lucene;

import com.zoho.trident.lucene.query.ZMailSearchFilter;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.lucene.query.ZMailSearchQueryBuilder;
import com.zoho.trident.lucene.util.EncryptedFileSystemDirectory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.BM25Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class ZMailLuceneComponent implements Closeable {

    private final Directory directory;
    private final Analyzer analyzer;
    /**
     * writer, searcherManager and currentMode are replaced together by setIndexingMode; volatile
     * makes each new reference visible to other threads.
     */
    private volatile IndexWriter writer;
    private volatile SearcherManager searcherManager;
    private volatile IndexingMode currentMode;
    private final LuceneLogger logger;

    /**
     * BULK never merges and buffers up to 256 MB before flushing; INCREMENTAL uses tiered merging
     * and force-merges to one segment when entered.
     */
    public enum IndexingMode {
        BULK,
        INCREMENTAL
    }

    /**
     * Delegates with a null key, so the index is opened without encryption.
     */
    public ZMailLuceneComponent(String indexPath, LuceneLogger logger) throws IOException {
        this(indexPath, logger, null);
    }

    /**
     * A non-null key selects EncryptedFileSystemDirectory. Every instance starts in BULK mode with
     * a writer already open, so the index is created on disk if absent, since IndexWriterConfig
     * defaults to CREATE_OR_APPEND.
     */
    public ZMailLuceneComponent(String indexPath, LuceneLogger logger, byte[] encryptionKey) throws IOException {
        this.logger = logger;

        if (encryptionKey != null) {
            this.directory = new EncryptedFileSystemDirectory(Paths.get(indexPath), encryptionKey, logger);
            logger.log("Initialized with encryption enabled");
        } else {
            this.directory = FSDirectory.open(Paths.get(indexPath));
            logger.log("Initialized with standard file system directory");
        }

        this.analyzer = ZMailCustomAnalyzer.getInstance();

        IndexWriterConfig config = createBulkModeConfig();

        this.writer = new IndexWriter(directory, config);
        // Built from the writer rather than the directory, so acquired searchers see the writer's
        // flushed but uncommitted changes after maybeRefresh. A null SearcherFactory gives plain
        // IndexSearchers.
        this.searcherManager = new SearcherManager(writer, null);
        this.currentMode = IndexingMode.BULK;
    }

    /**
     * Both mode methods delegate to setIndexingMode, which does nothing when the mode is already
     * current.
     */
    public void enableBulkMode() throws IOException {
        logger.log("Switching to BULK indexing mode");
        setIndexingMode(IndexingMode.BULK);
    }

    public void enableIncrementalMode() throws IOException {
        logger.log("Switching to INCREMENTAL indexing mode");
        setIndexingMode(IndexingMode.INCREMENTAL);
    }

    public IndexingMode getCurrentIndexingMode() {
        return currentMode;
    }

    /**
     * Reads only the last durable commit, so counts set by indexMailBatch but not yet committed
     * are absent. Keys are "zuid#accId_field": zuid "7" and accId "3" give "7#3_count". Missing
     * keys fall back to "0", "", "" and "false".
     */
    public Map<String, String> getIndexingProgress(String zuid, String accId) throws IOException {
        Map<String, String> commitData = loadCommitData();
        String key = zuid + "#" + accId;
        Map<String, String> progress = new HashMap<>();
        progress.put("count", commitData.getOrDefault(key + "_count", "0"));
        progress.put("lastMessageId", commitData.getOrDefault(key + "_lastMessageId", ""));
        progress.put("lastChangeId", commitData.getOrDefault(key + "_lastChangeId", ""));
        progress.put("initialSyncCompleted", commitData.getOrDefault(key + "_initialSyncCompleted", "false"));
        return progress;
    }

    /**
     * Same key layout and defaults as getIndexingProgress, but read from the writer's live data,
     * which includes batches not yet committed.
     */
    public Map<String, String> getLiveIndexingProgress(String zuid, String accId) throws IOException {
        Map<String, String> liveData = getLiveCommitData();
        String key = zuid + "#" + accId;
        Map<String, String> progress = new HashMap<>();
        progress.put("count", liveData.getOrDefault(key + "_count", "0"));
        progress.put("lastMessageId", liveData.getOrDefault(key + "_lastMessageId", ""));
        progress.put("lastChangeId", liveData.getOrDefault(key + "_lastChangeId", ""));
        progress.put("initialSyncCompleted", liveData.getOrDefault(key + "_initialSyncCompleted", "false"));
        return progress;
    }

    public Map<String, String> getCommitUserData() throws IOException {
        return loadCommitData();
    }

    /**
     * Committed data is copied first and live data laid over it, so a live value wins for the same
     * key.
     */
    public Map<String, Map<String, String>> getAllIndexingProgress() throws IOException {
        Map<String, Map<String, String>> allProgress = new HashMap<>();
        Map<String, String> committedData = loadCommitData();
        Map<String, String> liveData = getLiveCommitData();
        Map<String, String> mergedData = new HashMap<>(committedData);
        mergedData.putAll(liveData);

        for (Map.Entry<String, String> entry : mergedData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            String accountKey = null;
            String fieldName = null;

            // Only keys containing '#' are treated as per-account entries, and the split is at the
            // last underscore. "7#3_lastMessageId" becomes account "7#3" with field
            // "lastMessageId", which works because none of the four field names contains an
            // underscore. Keys that fail either test are dropped.
            if (key.contains("#")) {
                int lastUnderscoreIndex = key.lastIndexOf('_');
                if (lastUnderscoreIndex > 0) {
                    accountKey = key.substring(0, lastUnderscoreIndex);
                    fieldName = key.substring(lastUnderscoreIndex + 1);
                }
            }

            if (accountKey != null && fieldName != null) {
                allProgress.putIfAbsent(accountKey, new HashMap<>());
                allProgress.get(accountKey).put(fieldName, value);
            }
        }
        return allProgress;
    }

    /**
     * Copies the writer's live entries into a new mutable map, so callers can edit the result and
     * pass it back through setLiveCommitData. Returns an empty map when the writer has no live
     * data.
     */
    public Map<String, String> getLiveCommitData() {
        Map<String, String> liveData = new HashMap<>();
        Iterable<Map.Entry<String, String>> commitData = writer.getLiveCommitData();
        if (commitData != null) {
            for (Map.Entry<String, String> entry : commitData) {
                liveData.put(entry.getKey(), entry.getValue());
            }
        }
        return liveData;
    }

    public ZMailSearchResults searchMail(ZMailSearchQuery searchQuery) {
        return buildQueryAndSearch(searchQuery);
    }

    /**
     * Drops the stored paging context, so a later request with this session id and from > 1 falls
     * back to fetch-and-slice paging.
     */
    public void removeSearchSession(String sessionId) {
        SearchSessionManager.getInstance().closeSession(sessionId);
    }

    public Directory getDirectory() {
        return directory;
    }

    /**
     * Closed in dependency order: the searcher manager before the writer it reads from, and the
     * writer before its directory. IndexWriter.close commits pending changes when commitOnClose
     * keeps its default of true.
     */
    @Override
    public void close() throws IOException {
        searcherManager.close();
        writer.close();
        directory.close();
    }


    /**
     * Each array in mailList becomes one document, written with updateDocument so an existing
     * document with the same _id is replaced. Processed entries are set to null in the caller's
     * list. Progress is written only to the writer's live commit data, so commit must follow for
     * durability and for loadCommitData to see it.
     */
    public IndexBatchResponse indexMailBatch(List<ZMailIndexData[]> mailList, String lastChangeId) throws Exception {
        Map<String, IndexingProgress> progressMap = new HashMap<>();
        boolean isFirstLogged = false;
        int totalSize = mailList.size();
        int indexedCount = 0;

        for (int i = 0; i < totalSize; i++) {

            ZMailIndexData[] emailData = mailList.get(i);
            String messageId = null;
            String zuid = null;
            String accId = null;
            Long timeValue = null;
            boolean isSpamOrTrash = false;

            Document doc = new Document();

            // Null values are skipped entirely. Every non-null property, including the ones
            // captured into locals, is still added to the document by its own addToDocument.
            for (ZMailIndexData data : emailData) {
                ZMailProperty prop = data.getProperty();
                Object value = data.getValue();

                if (value != null) {
                    if (prop == ZMailProperty.MESSAGE_ID) {
                        messageId = value.toString();
                    } else if (prop == ZMailProperty.ZUID) {
                        zuid = value.toString();
                    } else if (prop == ZMailProperty.ACC_ID) {
                        accId = value.toString();
                    } else if (prop == ZMailProperty.TIME && value instanceof Number) {
                        timeValue = ((Number) value).longValue();
                    } else if (prop == ZMailProperty.FLAG) {
                        String flag = value.toString();
                        if (flag != null && !flag.trim().isEmpty()) {
                            ZMailProperty.IS_FLAGGED.addToDocument(doc, "true");
                        }
                    } else if (prop == ZMailProperty.IS_SPAM_OR_TRASH) {
                        isSpamOrTrash = true;
                    }

                    prop.addToDocument(doc, value);
                }
            }

            // When the property is absent or null, an explicit "false" is stored, so every indexed
            // document carries the field.
            if (!isSpamOrTrash) {
                ZMailProperty.IS_SPAM_OR_TRASH.addToDocument(doc, "false");
            }

            // The document is built before this check; a skipped entry is not counted and is left
            // in mailList.
            if (messageId == null) {
                logger.log("messageId is null, skipping this email");
                continue;
            }

            if (!isFirstLogged) {
                logger.log("Indexing first email with messageId: " + messageId + " for " + zuid + " " + accId);
                isFirstLogged = true;
            } else if (i == totalSize - 1) {
                logger.log("Indexing last email with messageId: " + messageId + " for " + zuid + " " + accId);
            }

            // Missing parts become empty strings. zuid "7", accId "3", messageId "m1" and time
            // 1000 give "7#3#m1#1000"; with no zuid, accId or time the id is "##m1#".
            // deleteDocuments and getEmailDocumentsFromTopDocs rely on this four-part layout.
            String compositeId = String.format("%s#%s#%s#%s",
                    zuid != null ? zuid : "",
                    accId != null ? accId : "",
                    messageId,
                    timeValue != null ? timeValue : "");
            DocumentFieldHelper.addKeywordField(doc, "_id", compositeId);

            writer.updateDocument(new Term("_id", compositeId), doc);
            indexedCount++;

            // Progress is tracked only when both zuid and accId are known. Documents missing
            // either are still indexed and counted in indexedCount.
            if (zuid != null && accId != null) {
                String key = zuid + "#" + accId;
                IndexingProgress progress = progressMap.getOrDefault(key, new IndexingProgress(zuid, accId));
                progress.incrementCount();
                progress.setLastMessageId(messageId);
                progressMap.put(key, progress);
            }

            // Releases the entry so its data can be collected while the rest of the batch is
            // processed.
            mailList.set(i, null);
            emailData = null;
            doc = null;
        }

        // The batch counts are folded into a copy of the live commit data. The copy keeps entries
        // for accounts not in this batch when it is written back at the end.
        Map<String, String> commitData = getLiveCommitData();
        Map<String, IndexBatchResponse.ProgressDetail> progressDetails = new HashMap<>();

        for (Map.Entry<String, IndexingProgress> entry : progressMap.entrySet()) {
            IndexingProgress progress = entry.getValue();
            String key = entry.getKey();
            String[] parts = key.split("#", 2);
            String zuid = parts.length > 0 ? parts[0] : "";
            String accId = parts.length > 1 ? parts[1] : "";

            // Adds onto the live total: an existing "40" plus 10 documents in this batch stores
            // "50". A non-numeric stored value makes parseLong throw and aborts the batch before
            // any commit data is written.
            long existingCount = Long.parseLong(commitData.getOrDefault(key + "_count", "0"));
            long newTotalCount = existingCount + progress.getTotalCount();
            commitData.put(key + "_count", String.valueOf(newTotalCount));

            commitData.put(key + "_lastMessageId", progress.getLastMessageId());

            boolean isInitialSyncCompleted = Boolean.parseBoolean(commitData.getOrDefault(key + "_initialSyncCompleted", "false"));
            String existingLastChangeId = commitData.getOrDefault(key + "_lastChangeId", "");

            // After initial sync, a non-blank lastChangeId always overwrites. Before it, the first
            // non-blank id is kept: with "c5" stored and "c9" passed, "c5" stays; with nothing
            // stored, "c9" is set. A null or blank id leaves the value untouched either way.
            if (isInitialSyncCompleted) {
                if (lastChangeId != null && !lastChangeId.trim().isEmpty()) {
                    logger.log("Updating lastChangeId for " + key + " from '" + existingLastChangeId + "' to '" + lastChangeId + "'");
                    commitData.put(key + "_lastChangeId", lastChangeId);
                }
            } else {
                if (!existingLastChangeId.isEmpty()) {
                    logger.log("Preserving existing lastChangeId for " + key + " : '" + existingLastChangeId + "'");
                    commitData.put(key + "_lastChangeId", existingLastChangeId);
                } else if (lastChangeId != null && !lastChangeId.trim().isEmpty()) {
                    logger.log("Setting initial lastChangeId for " + key + ": '" + lastChangeId + "'");
                    commitData.put(key + "_lastChangeId", lastChangeId);
                }
            }

            // Writes the flag back unchanged; only setInitialSyncCompleted changes it. This
            // ensures the key exists after an account's first batch.
            commitData.put(key + "_initialSyncCompleted", String.valueOf(isInitialSyncCompleted));

            IndexBatchResponse.ProgressDetail detail = new IndexBatchResponse.ProgressDetail(
                    zuid, accId, newTotalCount,
                    progress.getLastMessageId(),
                    commitData.get(key + "_lastChangeId"),
                    isInitialSyncCompleted
            );
            progressDetails.put(key, detail);
        }

        // Replaces the writer's whole live map; the entries persist with the next commit.
        writer.setLiveCommitData(commitData.entrySet());
        mailList = null;
        progressMap = null;
        commitData = null;
        logger.log("Indexed batch of " + indexedCount + " emails (mode: " + currentMode + ")");
        return new IndexBatchResponse("success", indexedCount, progressDetails);
    }

    /**
     * Commits first so documents and live commit data become durable together, then refreshes so
     * later acquires see the committed state.
     */
    public void commit() throws IOException {
        writer.commit();
        searcherManager.maybeRefresh();
    }

    /**
     * Changes only live data, so the flag is lost unless commit or close follows. Returns the
     * value passed in.
     */
    public boolean setInitialSyncCompleted(String zuid, String accId, boolean completed) throws IOException {
        String key = zuid + "#" + accId;
        Map<String, String> commitData = getLiveCommitData();
        commitData.put(key + "_initialSyncCompleted", String.valueOf(completed));
        writer.setLiveCommitData(commitData.entrySet());
        logger.log("Set initial sync completed status for " + zuid + "/" + accId + " to: " + completed);
        return completed;
    }

    /**
     * Matching uses the composite _id prefix zuid#accId#messageId#, so only the given account's
     * documents with a listed ID are removed. A null or empty list throws IllegalArgumentException.
     * If every ID is null or empty, the query has no clauses and deletes nothing.
     */
    public void deleteDocuments(String zuid, String accId, List<String> messageIds) throws IOException {
        if (messageIds != null && !messageIds.isEmpty()) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            for (String messageId : messageIds) {
                if (messageId != null && !messageId.isEmpty()) {
                    // The trailing '#' bounds the message id: the prefix "7#3#m1#" matches
                    // "7#3#m1#1000" with any time value, but not "7#3#m12#1000".
                    queryBuilder.add(new PrefixQuery(new Term("_id", zuid + "#" + accId + "#" + messageId + "#")), BooleanClause.Occur.SHOULD);
                }
            }
            Query deleteQuery = queryBuilder.build();
            writer.deleteDocuments(deleteQuery);
            // Deletes are made visible to searches without a commit because the manager reads from
            // the writer. The logged count is the size of the list, not the number of documents
            // removed.
            searcherManager.maybeRefresh();
            logger.log("Deleted " + messageIds.size() + " document(s) by messageIds");
        } else {
            throw new IllegalArgumentException("messageIds list is required for deletion");
        }
    }


    /**
     * Unlike the other write methods, this commits at once, so the deletion is durable when it
     * returns.
     */
    public void deleteAll() throws IOException {
        writer.deleteAll();
        writer.commit();
        logger.log("Deleted all documents from index");
    }

    /**
     * The filters are turned into one Query, run on a searcher that is always released in finally,
     * and the last hit is stored for the next page. Any failure, including null filters or a
     * builder validation error, is logged and rethrown wrapped in a RuntimeException. A from of 1
     * or less is treated as the first page.
     */
    private ZMailSearchResults buildQueryAndSearch(ZMailSearchQuery searchQuery) {
        try {
            ZMailSearchFilter[] searchFilters = searchQuery.getSearchFilters();
            boolean sortByTime = searchQuery.getIsSortByTime();
            int limit = searchQuery.getLimit();

            if (searchFilters == null) {
                throw new Exception("search filters can't be null");
            }

            Query query = new ZMailSearchQueryBuilder()
                    .addValueFilters(searchFilters)
                    .validate()
                    .build();

            // Refreshing before acquire lets the search see changes made through the writer since
            // the last refresh.
            searcherManager.maybeRefresh();
            IndexSearcher searcher = searcherManager.acquire();

            try {
                long startTime = System.currentTimeMillis();

                TopDocs topDocs;
                if (searchQuery.getFrom() > 1) {
                    topDocs = search(searcher, query, searchQuery.getSessionId(), searchQuery.getFrom(), limit, sortByTime);
                } else {
                    topDocs = search(searcher, query, limit, sortByTime);
                }

                // Only the fetch-and-slice path returns null, when from lies past the last hit;
                // this yields an empty success result.
                if (topDocs == null)
                    return new ZMailSearchResults("success", 0L, Collections.emptyList(), sortByTime);

                List<EmailDocument> results = getEmailDocumentsFromTopDocs(searcher, topDocs, sortByTime);

                long searchTime = System.currentTimeMillis() - startTime;
                logger.log("Search completed: totalHits " + topDocs.totalHits.value() +
                        ", limit " + limit + " results in " + searchTime + "ms (sortByTime: " + sortByTime + ")");

                // The last hit and from are saved under the session so the next page can continue
                // with searchAfter. A relevance hit is a plain ScoreDoc, kept by its doc and score.
                if (topDocs.scoreDocs.length > 0) {
                    ScoreDoc lastHit = topDocs.scoreDocs[topDocs.scoreDocs.length - 1];
                    FieldDoc lastDoc = lastHit instanceof FieldDoc ? (FieldDoc) lastHit : new FieldDoc(lastHit.doc, lastHit.score);
                    SearchSessionManager.getInstance().addSearchContext(
                            searchQuery.getSessionId(),
                            new SearchContext(query, lastDoc, searchQuery.getFrom()));
                }

                return new ZMailSearchResults("success", topDocs.totalHits.value(), results, sortByTime);
            } finally {
                searcherManager.release(searcher);
            }
        } catch (Exception e) {
            logger.log("Error during search: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Time sorting is descending by the TIME long field, newest first, matching the index sort.
     * Otherwise hits are ranked by BM25 score.
     */
    private TopDocs search(IndexSearcher searcher, Query query, int limit, boolean sortByTime) throws IOException {
        if (sortByTime) {
            Sort sort = new Sort(new SortField(ZMailProperty.TIME.getFieldName(), SortField.Type.LONG, true));
            return searcher.search(query, limit, sort);
        } else {
            return searcher.search(query, limit);
        }
    }

    /**
     * With a stored context, searchAfter continues from the previous page's last hit and the from
     * value is ignored. Without one, from - 1 + limit hits are fetched and sliced. For from 21 and
     * limit 10, 30 are fetched and hits 20 to 29 returned; with 25 hits only 20 to 24 come back,
     * and with 20 or fewer the result is null.
     */
    private TopDocs search(IndexSearcher searcher, Query query, String sessionId, int from, int limit, boolean sortByTime) throws IOException {
        SearchContext context = SearchSessionManager.getInstance().getSearchContext(sessionId);
        if (context != null) {
            if (sortByTime) {
                Sort sort = new Sort(new SortField(ZMailProperty.TIME.getFieldName(), SortField.Type.LONG, true));
                return searcher.searchAfter(context.getLastDoc(), query, limit, sort);
            } else {
                return searcher.searchAfter(context.getLastDoc(), query, limit);
            }
        } else {
            int actualFrom = from - 1;
            TopDocs allResults = search(searcher, query, actualFrom + limit, sortByTime);

            if (actualFrom < allResults.scoreDocs.length) {
                ScoreDoc[] subset = new ScoreDoc[Math.min(limit, allResults.scoreDocs.length - actualFrom)];
                System.arraycopy(allResults.scoreDocs, actualFrom, subset, 0, subset.length);
                return new TopDocs(allResults.totalHits, subset);
            }
            return null;
        }
    }

    /**
     * Ids are split into at most four parts: "7#3#m1#1000" gives zuid "7", accId "3", messageId
     * "m1" and time "1000". Ids that don't yield four parts leave those fields unset. Score is set
     * only for relevance searches.
     */
    private List<EmailDocument> getEmailDocumentsFromTopDocs(IndexSearcher searcher, TopDocs topDocs, boolean sortByTime) throws IOException {
        List<EmailDocument> results = new ArrayList<>();
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document doc = searcher.storedFields().document(scoreDoc.doc);
            EmailDocument result = new EmailDocument();

            String compositeId = doc.get("_id");
            if (compositeId != null) {
                String[] parts = compositeId.split("#", 4);
                if (parts.length == 4) {
                    result.setZuid(parts[0]);
                    result.setAccId(parts[1]);
                    result.setMessageId(parts[2]);
                    result.setTime(parts[3]);
                }
            }
            if (!sortByTime) {
                result.setScore(scoreDoc.score);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Pending work is committed first, so the new writer starts from that commit and its live data
     * carries the progress entries over. The searcher manager and writer must close before a new
     * writer can take the directory's write lock.
     */
    private void setIndexingMode(IndexingMode mode) throws IOException {
        if (currentMode == mode) {
            return;
        }

        writer.commit();
        logger.log("Committed pending changes before switching indexing mode");

        searcherManager.close();
        writer.close();

        IndexWriterConfig config = mode == IndexingMode.BULK ? createBulkModeConfig() : createIncrementalModeConfig();

        writer = new IndexWriter(directory, config);
        currentMode = mode;

        // Entering INCREMENTAL merges the segments that BULK left unmerged down to one and commits
        // the result. The new SearcherManager is created afterwards, so its first searcher opens
        // the merged index.
        if (mode == IndexingMode.INCREMENTAL) {
            logger.log("Optimizing index (forceMerge to 1 segment)");
            writer.forceMerge(1);
            writer.commit();
            System.gc();
            logger.log("Index optimization completed");
        }

        searcherManager = new SearcherManager(writer, null);
    }

    /**
     * Disabling merges and using a large RAM buffer trades a growing segment count for faster bulk
     * writes. Both configs use the same descending TIME index sort, because Lucene refuses to open
     * an existing index under a different index sort.
     */
    private IndexWriterConfig createBulkModeConfig() {
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setSimilarity(new BM25Similarity());

        Sort indexSort = new Sort(new SortField(ZMailProperty.TIME.getFieldName(), SortField.Type.LONG, true));
        config.setIndexSort(indexSort);

        config.setMergePolicy(NoMergePolicy.INSTANCE);
        config.setRAMBufferSizeMB(256.0);
        config.setUseCompoundFile(false);

        return config;
    }

    /**
     * With segmentsPerTier 2, segments are merged sooner than under the TieredMergePolicy default.
     * The RAM buffer is left at its default size.
     */
    private IndexWriterConfig createIncrementalModeConfig() {
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setSimilarity(new BM25Similarity());

        Sort indexSort = new Sort(new SortField(ZMailProperty.TIME.getFieldName(), SortField.Type.LONG, true));
        config.setIndexSort(indexSort);

        TieredMergePolicy mergePolicy = new TieredMergePolicy();
        mergePolicy.setSegmentsPerTier(2.0);
        config.setMergePolicy(mergePolicy);

        config.setUseCompoundFile(false);

        return config;
    }

    /**
     * Opens a fresh reader on the directory, so only the last durable commit is seen. Any failure,
     * including an index with no commit yet, is logged and yields an empty map.
     */
    private Map<String, String> loadCommitData() throws IOException {
        Map<String, String> commitData = new HashMap<>();
        try {
            DirectoryReader reader = DirectoryReader.open(directory);
            Map<String, String> existingData = reader.getIndexCommit().getUserData();
            if (existingData != null) {
                commitData.putAll(existingData);
            }
            reader.close();
        } catch (Exception e) {
            logger.log("No existing commit data or index doesn't exist yet"+e.getMessage());
        }
        return commitData;
    }
}
