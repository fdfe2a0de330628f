/*
 * Runs the multi-account index store end to end on a temporary root. Mails are built as arrays of
 * ZMailIndexData property-value pairs and passed in batches to indexMailBatch or
 * indexMailBatchAsync. Searches go through ids(), which runs a one-filter query against zuid 5 and
 * account 9 and returns the message ids in result order. The tests cover lookup by sender, URL and
 * words. They also cover store-wide count, commit, progress and delete calls that span more than
 * one account. The store is closed by try-with-resources at the end of each test.
 */
package com.zoho.trident.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.trident.lucene.query.ZMailSearchCriteria;
import com.zoho.trident.lucene.query.ZMailSearchFilter;
import com.zoho.trident.lucene.query.ZMailSearchQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZMailMultiAccountComponentTest {
    /**
     * Both log overloads discard their message; IndexRulesTest shares this logger too.
     */
    static final LuceneLogger QUIET = new LuceneLogger() {
        @Override
        public void log(String message) {
        }

        @Override
        public void log(String message, Level level) {
        }
    };

    @TempDir
    Path dir;

    /**
     * This form fixes zuid "5" and account "9", the pair that ids() searches.
     */
    static ZMailIndexData[] mail(String id, long time, String from, String content) {
        return mail("5", "9", id, time, from, content);
    }

    static ZMailIndexData[] mail(String zuid, String accId, String id, long time, String from, String content) {
        return new ZMailIndexData[] {
                new ZMailIndexData(ZMailProperty.ZUID, zuid),
                new ZMailIndexData(ZMailProperty.ACC_ID, accId),
                new ZMailIndexData(ZMailProperty.MESSAGE_ID, id),
                new ZMailIndexData(ZMailProperty.TIME, time),
                new ZMailIndexData(ZMailProperty.FROM_ADDRESS, from),
                new ZMailIndexData(ZMailProperty.CONTENT, content)
        };
    }

    /**
     * Wrapping in an ArrayList gives a mutable list, which List.of alone would not.
     */
    static List<ZMailIndexData[]> batch(ZMailIndexData[]... mails) {
        return new ArrayList<>(List.of(mails));
    }

    static List<String> ids(ZMailMultiAccountComponent store, ZMailSearchCriteria criteria, String value) {
        // The query uses session "s", a single filter and a limit of 10.
        ZMailSearchQuery query = new ZMailSearchQuery("s", new ZMailSearchFilter[] {new ZMailSearchFilter(criteria, value)}, 10);
        List<String> ids = new ArrayList<>();
        store.searchAccount("5", "9", query).getResults().forEach(doc -> ids.add(doc.getMessageId()));
        return ids;
    }

    @Test
    void indexedBatchIsFoundByAddressUrlAndWordsNewestFirst() throws Exception {
        try (ZMailMultiAccountComponent store = new ZMailMultiAccountComponent(dir.toString(), QUIET)) {
            store.indexMailBatch("5", "9", "c1", batch(
                    mail("1", 1000L, "Alice@Example.com", "Budget review at https://example.com/report today"),
                    mail("2", 2000L, "bob@example.org", "<p>The budget numbers</p>")));

            // The sender was indexed in mixed case, and the lowercase value still finds it.
            assertEquals(List.of("1"), ids(store, ZMailSearchCriteria.FROM, "alice@example.com"));
            assertEquals(List.of("1"), ids(store, ZMailSearchCriteria.EMAIL_CONTAINS, "https://example.com/report"));
            // Both mails contain "budget", mail 2 inside markup. They come back newest first, time
            // 2000 before 1000.
            assertEquals(List.of("2", "1"), ids(store, ZMailSearchCriteria.CONTAINS, "budget"));
        }
    }

    @Test
    void wholeStoreCallsSpanEveryAccount() throws Exception {
        try (ZMailMultiAccountComponent store = new ZMailMultiAccountComponent(dir.toString(), QUIET)) {
            store.indexMailBatch("5", "9", "c1", batch(mail("1", 1000L, "a@example.com", "hello")));
            // get() waits for the async batch, so the count below already sees account 6/1.
            store.indexMailBatchAsync("6", "1", "c1", batch(
                    mail("6", "1", "2", 2000L, "b@example.com", "hello"), mail("6", "1", "3", 3000L, "c@example.com", "hi"))).get();
            assertEquals(2, store.getAccountCount());

            // The commit runs before progress is read. Progress is keyed "zuid#accId", and its
            // count is the number of mails indexed for that account: 1 and 2.
            store.commitAllAccounts();
            Map<String, Map<String, String>> progress = store.getAllIndexingProgress();
            assertEquals("1", progress.get("5#9").get("count"));
            assertEquals("2", progress.get("6#1").get("count"));

            // The return value is the number of accounts removed. The folders named after each
            // zuid are gone from the root afterwards.
            assertEquals(2, store.deleteAllAccounts());
            assertEquals(0, store.getAccountCount());
            assertFalse(Files.exists(dir.resolve("5")) || Files.exists(dir.resolve("6")));
        }
    }
}
