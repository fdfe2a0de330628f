/*
 * Declares the JSON-RPC surface of a local mail search index: one call to configure it, then calls
 * to search, index batches of emails, delete messages, users or accounts, commit, and read
 * indexing progress. Each method returns a CompletableFuture, so the RPC layer answers only when
 * the work finishes. Most calls name the target account by a zuid and accId pair.
 */
package com.zoho.trident.windows.lucene;

import com.zoho.trident.lucene.IndexBatchResponse;
import com.zoho.trident.lucene.ZMailSearchResults;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.windows.lucene.model.Email;
import com.zoho.trident.windows.lucene.model.LuceneConfig;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

/**
 * With lsp4j this segment prefixes every request name, so a client calls names such as
 * LuceneService/initialize.
 */
@JsonSegment("LuceneService")
public interface ILuceneSearchService {

    @JsonRequest(value = "initialize")
    CompletableFuture<Boolean> initialize(LuceneConfig config);

    @JsonRequest(value = "searchAsync")
    CompletableFuture<ZMailSearchResults> searchAsync(String searchQuery);

    /**
     * Takes the query as a typed object, while searchAsync takes the same query as a JSON string.
     */
    @JsonRequest(value = "searchMailAsync")
    CompletableFuture<ZMailSearchResults> searchMailAsync(ZMailSearchQuery query);

    @JsonRequest(value = "indexAsync")
    CompletableFuture<IndexBatchResponse> indexAsync(Email[] indexData, String lastChangeId);

    @JsonRequest(value = "deleteData")
    CompletableFuture<Boolean> deleteData(String zuid, String accId, String[] messageIds);

    @JsonRequest(value = "getIndexingProgress")
    CompletableFuture<Map<String, String>> getIndexingProgress(String zuid, String accId);

    @JsonRequest(value = "getLiveIndexingProgress")
    CompletableFuture<Map<String, String>> getLiveIndexingProgress(String zuid, String accId);

    @JsonRequest(value = "commitIndexes")
    CompletableFuture<Boolean> commitIndexes(String zuid, String accId);

    @JsonRequest(value = "deleteUserData")
    CompletableFuture<Boolean> deleteUserData(String zuid);

    @JsonRequest(value = "deleteAccountData")
    CompletableFuture<Boolean> deleteAccountData(String zuid, String accId);

    @JsonRequest(value = "updateInitialSyncStatus")
    CompletableFuture<Boolean> updateInitialSyncStatus(String zuid, String accId, Boolean status);

}
