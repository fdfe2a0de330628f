package com.zoho.trident.windows.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ipc.common.executor.SequentialAsyncExecutor;
import com.zoho.trident.lucene.EmailDocument;
import com.zoho.trident.lucene.ZMailSearchResults;
import com.zoho.trident.lucene.query.ZMailSearchCriteria;
import com.zoho.trident.lucene.query.ZMailSearchFilter;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.windows.lucene.model.Email;
import com.zoho.trident.windows.lucene.model.LuceneConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuceneSearchServiceTest {
    @TempDir
    Path dir;

    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(30, TimeUnit.SECONDS);
    }

    /** A service joined to the stubs' executor as Main joins it, then initialized. */
    static LuceneSearchService start(Path indexPath, boolean encrypted, String key) throws Exception {
        LuceneSearchService service = new LuceneSearchService();
        service.initialize(new SequentialAsyncExecutor(), null);
        assertTrue(await(service.initialize(config(indexPath, encrypted, key))));
        return service;
    }

    static LuceneConfig config(Path indexPath, Boolean encrypted, String key) {
        LuceneConfig config = new LuceneConfig();
        config.indexPath = indexPath.toString();
        config.isEncryptionEnabled = encrypted;
        config.encryptionKey = key;
        return config;
    }

    static Email email(String id, long time, String content) {
        Email email = new Email();
        email.zuid = "5";
        email.accId = "9";
        email.id = id;
        email.rTime = time;
        email.content = content;
        return email;
    }

    static ZMailSearchResults search(LuceneSearchService service, ZMailSearchQuery query) throws Exception {
        query.setZuid("5");
        query.setAccId("9");
        return await(service.searchMailAsync(query));
    }

    static ZMailSearchFilter[] filters(Object... criteriaAndValues) {
        ZMailSearchFilter[] filters = new ZMailSearchFilter[criteriaAndValues.length / 2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new ZMailSearchFilter((ZMailSearchCriteria) criteriaAndValues[2 * i], (String) criteriaAndValues[2 * i + 1]);
        }
        return filters;
    }

    static List<String> ids(ZMailSearchResults results) {
        return results.getResults().stream().map(EmailDocument::getMessageId).toList();
    }

    @Test
    void relevanceSearchPagesInScoreOrderWithinASession() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {
                email("low", 3000L, "budget plan memo note"),
                email("high", 1000L, "budget budget budget plan"),
                email("mid", 2000L, "budget budget plan memo")}, "c1"));

        ZMailSearchResults first = search(service, new ZMailSearchQuery("relevance", filters(ZMailSearchCriteria.CONTAINS, "budget"), 1, 2, false));
        assertEquals(List.of("high", "mid"), ids(first));
        ZMailSearchResults second = search(service, new ZMailSearchQuery("relevance", filters(ZMailSearchCriteria.CONTAINS, "budget"), 3, 2, false));
        assertEquals(List.of("low"), ids(second));
        assertTrue(first.getResults().get(1).getScore() > second.getResults().get(0).getScore());
    }
}
