/*
 * Drives LuceneSearchService through the asynchronous API a host uses. Each test makes a service,
 * gives it an executor, initializes it with a LuceneConfig on a temporary root, then indexes Email
 * batches and searches, commits, deletes or restarts. Every call returns a CompletableFuture, and
 * await() bounds each one to 30 seconds. Helpers build mails for zuid 5 and account 9, turn
 * criterion-value pairs into filters, and reach the private store by reflection.
 */
package com.zoho.trident.windows.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.ATTACHMENT_CONTENT;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.CONTAINS;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.FROM_DATE;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.FROM_SIZE;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.INCLUDE_SPAM_TRASH;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.IN_FOLDER;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.SUBJECT_DOES_NOT_CONTAINS;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.TO_DATE;
import static com.zoho.trident.lucene.query.ZMailSearchCriteria.TO_SIZE;

import com.zoho.ipc.common.executor.SequentialAsyncExecutor;
import com.zoho.trident.lucene.EmailDocument;
import com.zoho.trident.lucene.IndexBatchResponse;
import com.zoho.trident.lucene.ZMailLuceneComponent.IndexingMode;
import com.zoho.trident.lucene.ZMailMultiAccountComponent;
import com.zoho.trident.lucene.ZMailSearchResults;
import com.zoho.trident.lucene.query.ZMailSearchCriteria;
import com.zoho.trident.lucene.query.ZMailSearchFilter;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.windows.lucene.model.Email;
import com.zoho.trident.windows.lucene.model.LuceneConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuceneSearchServiceTest {
    @TempDir
    Path dir;

    static <T> T await(CompletableFuture<T> future) throws Exception {
        // The 30-second bound makes a request that never completes fail the test instead of
        // blocking it.
        return future.get(30, TimeUnit.SECONDS);
    }

    /** A service joined to the stubs' executor as Main joins it, then initialized. */
    static LuceneSearchService start(Path indexPath, boolean encrypted, String key) throws Exception {
        LuceneSearchService service = new LuceneSearchService();
        // The executor runs requests one at a time in arrival order. So each awaited call sees the
        // effects of every earlier call in the test.
        service.initialize(new SequentialAsyncExecutor(), null);
        assertTrue(await(service.initialize(config(indexPath, encrypted, key))));
        return service;
    }

    /** The index store behind a service, to look at its mode or close it as a process exit would. */
    static ZMailMultiAccountComponent store(LuceneSearchService service) throws Exception {
        // This reflection depends on the private field being named "service" and holding a
        // ZMailMultiAccountComponent.
        Field field = LuceneSearchService.class.getDeclaredField("service");
        field.setAccessible(true);
        return (ZMailMultiAccountComponent) field.get(service);
    }

    /**
     * The flag is a Boolean, so a test can leave encryption unset with null.
     */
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
        // rTime is the time the search tests order by, newest first.
        email.rTime = time;
        email.content = content;
        return email;
    }

    static ZMailSearchResults search(LuceneSearchService service, ZMailSearchQuery query) throws Exception {
        // The query object is changed in place to target zuid 5 and account 9 before it is sent.
        query.setZuid("5");
        query.setAccId("9");
        return await(service.searchMailAsync(query));
    }

    static ZMailSearchFilter[] filters(Object... criteriaAndValues) {
        // Integer division drops an odd trailing argument. Even positions must be
        // ZMailSearchCriteria and odd ones Strings, or the casts throw ClassCastException.
        ZMailSearchFilter[] filters = new ZMailSearchFilter[criteriaAndValues.length / 2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new ZMailSearchFilter((ZMailSearchCriteria) criteriaAndValues[2 * i], (String) criteriaAndValues[2 * i + 1]);
        }
        return filters;
    }

    static List<String> ids(ZMailSearchResults results) {
        return results.getResults().stream().map(EmailDocument::getMessageId).toList();
    }

    static List<String> find(LuceneSearchService service, Object... criteriaAndValues) throws Exception {
        return ids(search(service, new ZMailSearchQuery("find", filters(criteriaAndValues), 10)));
    }

    /**
     * The result is 32 bytes, all set to fill, as Base64 text as the config expects. So key(1) and
     * key(2) are two different valid keys.
     */
    static String key(int fill) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) fill);
        return Base64.getEncoder().encodeToString(key);
    }

    static long at(int day, int hour, int minute) {
        // The time is converted in the system default zone, so times near midnight fall on the
        // same local day the date filters use.
        return LocalDateTime.of(2026, 3, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void initializeAcceptsAPlainOrKeyedConfigOnlyOnce() throws Exception {
        LuceneSearchService service = new LuceneSearchService();
        service.initialize(new SequentialAsyncExecutor(), null);
        // Initialization is rejected for a null config, for encryption without a key, and for a
        // key that is not Base64. A valid key then succeeds, and any later config, even a plain
        // one, is refused.
        assertFalse(await(service.initialize(null)));
        assertFalse(await(service.initialize(config(dir, true, null))));
        assertFalse(await(service.initialize(config(dir, true, "not base64!"))));
        assertTrue(await(service.initialize(config(dir, true, key(1)))));
        assertFalse(await(service.initialize(config(dir, false, null))));
        // A new service on a separate subfolder still starts plainly, so the refusal above belongs
        // to that one instance.
        start(dir.resolve("plain"), false, null);
    }

    @Test
    void indexAnswersCountAndProgressAndSkipsAMailWithoutId() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        // The mail with a null id is skipped. The count is 2, the last message id is the last
        // indexed mail "2", and the change id is the batch's "c1".
        IndexBatchResponse response = await(service.indexAsync(new Email[] {
                email("1", 1000L, "budget"), email(null, 1500L, "orphan"), email("2", 2000L, "lunch")}, "c1"));
        assertEquals("success", response.getStatus());
        assertEquals(2, response.getCount());
        IndexBatchResponse.ProgressDetail detail = response.getProgressDetails().get("5#9");
        assertEquals(2, detail.getCount());
        assertEquals("2", detail.getLastMessageId());
        assertEquals("c1", detail.getLastChangeId());
        // An empty batch completes with null rather than a response.
        assertNull(await(service.indexAsync(new Email[0], "c2")));
        assertEquals(List.of(), find(service, CONTAINS, "orphan"));
    }

    @Test
    void commitTurnsLiveProgressIntoCommittedProgress() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget"), email("2", 2000L, "lunch")}, "c1"));
        Map<String, String> live = await(service.getLiveIndexingProgress("5", "9"));
        assertEquals(List.of("2", "2", "c1"), List.of(live.get("count"), live.get("lastMessageId"), live.get("lastChangeId")));
        // Before any commit, live progress already shows the batch, while committed progress still
        // reports a count of "0".
        assertEquals("0", await(service.getIndexingProgress("5", "9")).get("count"));

        assertTrue(await(service.commitIndexes("5", "9")));
        Map<String, String> committed = await(service.getIndexingProgress("5", "9"));
        assertEquals(List.of("2", "2", "c1", "false"), List.of(committed.get("count"), committed.get("lastMessageId"),
                committed.get("lastChangeId"), committed.get("initialSyncCompleted")));
    }

    @Test
    void searchPagesNewestFirstWithinASession() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {
                email("old", 1000L, "budget"), email("new", 3000L, "budget"), email("mid", 2000L, "budget")}, "c1"));
        // The arguments after the filters are a start position and a page size. Start 1 with size
        // 2 gives the two newest mails, and start 3 gives the third. The total stays 3 whatever
        // the page size.
        ZMailSearchResults first = search(service, new ZMailSearchQuery("newest", filters(CONTAINS, "budget"), 1, 2));
        assertEquals(List.of("new", "mid"), ids(first));
        assertEquals(3, first.getTotal());
        assertEquals(List.of("old"), ids(search(service, new ZMailSearchQuery("newest", filters(CONTAINS, "budget"), 3, 2))));
    }

    @Test
    void deletedMailIsNoLongerFoundButTheSameIdOfAnotherAccountStays() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        Email otherAccount = email("1", 3000L, "budget");
        otherAccount.accId = "10";
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget"), email("2", 2000L, "budget"), otherAccount}, "c1"));
        // Only account 9's mail "1" is removed. The query names account 9, yet the results also
        // hold account 10's mail with the same id, ordered newest first (3000 before 2000).
        assertTrue(await(service.deleteData("5", "9", new String[] {"1"})));
        ZMailSearchResults left = search(service, new ZMailSearchQuery("find", filters(CONTAINS, "budget"), 10));
        assertEquals(List.of("10", "9"), left.getResults().stream().map(EmailDocument::getAccId).toList());
        assertEquals(List.of("1", "2"), ids(left));
    }

    @Test
    void initialSyncDoneSwitchesToIncrementalAndLetsLaterChangeIdsReplace() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget")}, "c1"));
        IndexBatchResponse beforeSync = await(service.indexAsync(new Email[] {email("2", 2000L, "budget")}, "c2"));
        // While the initial sync is unfinished, the second batch's "c2" does not replace the first
        // batch's change id.
        assertEquals("c1", beforeSync.getProgressDetails().get("5#9").getLastChangeId());

        assertTrue(await(service.updateInitialSyncStatus("5", "9", true)));
        assertEquals(IndexingMode.INCREMENTAL, store(service).getCurrentIndexingMode("5", "9"));
        assertEquals("true", await(service.getIndexingProgress("5", "9")).get("initialSyncCompleted"));
        // After the sync flag is set, the account is INCREMENTAL and the new change id "c3"
        // replaces the old one. All three mails stay searchable.
        IndexBatchResponse afterSync = await(service.indexAsync(new Email[] {email("3", 3000L, "budget")}, "c3"));
        assertEquals("c3", afterSync.getProgressDetails().get("5#9").getLastChangeId());
        assertEquals(List.of("3", "2", "1"), find(service, CONTAINS, "budget"));
    }

    @Test
    void pollingCommittedProgressSwitchesACompletedAccountToIncremental() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget")}, "c1"));
        // The flag is set on the store directly. Polling committed progress before a commit leaves
        // the account in BULK mode.
        store(service).setInitialSyncCompleted("5", "9", true);
        await(service.getIndexingProgress("5", "9"));
        assertEquals(IndexingMode.BULK, store(service).getCurrentIndexingMode("5", "9"));

        // After the commit, the same poll reports the flag as "true" and the account has moved to
        // INCREMENTAL.
        await(service.commitIndexes("5", "9"));
        assertEquals("true", await(service.getIndexingProgress("5", "9")).get("initialSyncCompleted"));
        assertEquals(IndexingMode.INCREMENTAL, store(service).getCurrentIndexingMode("5", "9"));
    }

    @Test
    void deletingAnAccountOrAUserRemovesItsFoldersAndMails() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        Email otherAccount = email("2", 2000L, "budget");
        otherAccount.accId = "10";
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget")}, "c1"));
        await(service.indexAsync(new Email[] {otherAccount}, "c1"));

        // Deleting account 9 removes only the 5/9 folder and its mail, and the sibling account 10
        // stays. Deleting user 5 then removes the whole zuid folder, and a search for account 10
        // totals 0.
        assertTrue(await(service.deleteAccountData("5", "9")));
        assertFalse(Files.exists(dir.resolve("5").resolve("9")));
        assertEquals(List.of(), find(service, CONTAINS, "budget"));
        assertTrue(Files.exists(dir.resolve("5").resolve("10")));

        assertTrue(await(service.deleteUserData("5")));
        assertFalse(Files.exists(dir.resolve("5")));
        ZMailSearchQuery query = new ZMailSearchQuery("gone", filters(CONTAINS, "budget"), 10);
        query.setZuid("5");
        query.setAccId("10");
        assertEquals(0, await(service.searchMailAsync(query)).getTotal());
    }

    @Test
    void restartReloadsAccountsAndMigratesOrDropsThemByKey() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {email("1", 1000L, "budget")}, "c1"));
        await(service.commitIndexes("5", "9"));
        // Closing the store after a commit ends the process state, as an exit would, so the next
        // start must reload from disk.
        store(service).close();

        service = start(dir, false, null);
        assertEquals(List.of("1"), find(service, CONTAINS, "budget"));
        store(service).close();

        // Restarting the same plain index with key(1) keeps the mail searchable and carries over
        // the committed count "1" and change id "c1".
        service = start(dir, true, key(1));
        assertEquals(List.of("1"), find(service, CONTAINS, "budget"));
        Map<String, String> migrated = await(service.getIndexingProgress("5", "9"));
        assertEquals(List.of("1", "c1"), List.of(migrated.get("count"), migrated.get("lastChangeId")));
        store(service).close();

        service = start(dir, true, key(1));
        assertEquals(List.of("1"), find(service, CONTAINS, "budget"));
        store(service).close();

        // Under key(2), the index written with key(1) is not read back. The account starts empty
        // with a count of "0".
        service = start(dir, true, key(2));
        assertEquals(List.of(), find(service, CONTAINS, "budget"));
        assertEquals("0", await(service.getIndexingProgress("5", "9")).get("count"));
    }

    @Test
    void searchCriteriaFilterByFolderDateSizeSpamAndExclusion() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        Email inbox = email("inbox", at(10, 0, 10), "budget");
        inbox.fId = "inbox";
        // Sizes are set in bytes, 2 MiB here and 6 MiB for "sent". FROM_SIZE 1 with TO_SIZE 5
        // therefore keeps only this mail, since "archived" and "spam" have no size.
        inbox.size = 2L * 1024 * 1024;
        Email sent = email("sent", at(11, 23, 30), "budget");
        sent.fId = "sent";
        sent.size = 6L * 1024 * 1024;
        sent.subject = "Draft budget";
        Email archived = email("archived", at(12, 0, 10), "budget");
        archived.fId = "archive";
        archived.subject = "Forecast";
        Email spam = email("spam", at(12, 1, 0), "budget");
        spam.fId = "inbox";
        spam.isSpamOrTrash = true;
        await(service.indexAsync(new Email[] {inbox, sent, archived, spam}, "c1"));

        // Two IN_FOLDER filters match either folder. The inbox spam mail is still left out,
        // because spam and trash are excluded unless INCLUDE_SPAM_TRASH is true.
        assertEquals(List.of("sent", "inbox"), find(service, IN_FOLDER, "inbox", IN_FOLDER, "sent"));
        // The range ends at the end of its last day: "sent" at 23:30 on day 11 is in, and
        // "archived" at 00:10 on day 12 is out.
        assertEquals(List.of("sent", "inbox"), find(service, FROM_DATE, "10-Mar-2026", TO_DATE, "11-Mar-2026"));
        assertEquals(List.of("inbox"), find(service, FROM_SIZE, "1", TO_SIZE, "5"));
        assertEquals(List.of("spam", "archived", "sent", "inbox"), find(service, CONTAINS, "budget", INCLUDE_SPAM_TRASH, "true"));
        // The exclusion matches "Draft budget" whatever the case of "draft", so only "sent" is
        // dropped.
        assertEquals(List.of("archived", "inbox"), find(service, CONTAINS, "budget", SUBJECT_DOES_NOT_CONTAINS, "draft"));
        // The trailing star makes a prefix search, which matches the subject "Forecast", so
        // CONTAINS also reaches the subject.
        assertEquals(List.of("archived"), find(service, CONTAINS, "for*"));
        // The ATTACHMENT_CONTENT criterion makes the search complete with null.
        assertNull(await(service.searchMailAsync(new ZMailSearchQuery("find", filters(ATTACHMENT_CONTENT, "x"), 10))));
    }

    @Test
    void relevanceSearchPagesInScoreOrderWithinASession() throws Exception {
        LuceneSearchService service = start(dir, false, null);
        await(service.indexAsync(new Email[] {
                email("low", 3000L, "budget plan memo note"),
                email("high", 1000L, "budget budget budget plan"),
                email("mid", 2000L, "budget budget plan memo")}, "c1"));

        // The fifth argument false orders by score rather than time. "high", which has three
        // occurrences of "budget", comes first despite the oldest time, then "mid", and the next
        // page starts with "low".
        ZMailSearchResults first = search(service, new ZMailSearchQuery("relevance", filters(CONTAINS, "budget"), 1, 2, false));
        assertEquals(List.of("high", "mid"), ids(first));
        ZMailSearchResults second = search(service, new ZMailSearchQuery("relevance", filters(CONTAINS, "budget"), 3, 2, false));
        assertEquals(List.of("low"), ids(second));
        // Scores across the two pages are comparable within one session, so the second page's best
        // score is below the first page's last score.
        assertTrue(first.getResults().get(1).getScore() > second.getResults().get(0).getScore());
    }
}
