package com.zoho.trident.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.trident.lucene.query.ZMailSearchCriteria;
import com.zoho.trident.lucene.query.ZMailSearchFilter;
import com.zoho.trident.lucene.query.ZMailSearchQuery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZMailMultiAccountComponentTest {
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

    static ZMailIndexData[] mail(String id, long time, String from, String content) {
        return new ZMailIndexData[] {
                new ZMailIndexData(ZMailProperty.ZUID, "5"),
                new ZMailIndexData(ZMailProperty.ACC_ID, "9"),
                new ZMailIndexData(ZMailProperty.MESSAGE_ID, id),
                new ZMailIndexData(ZMailProperty.TIME, time),
                new ZMailIndexData(ZMailProperty.FROM_ADDRESS, from),
                new ZMailIndexData(ZMailProperty.CONTENT, content)
        };
    }

    static List<String> ids(ZMailMultiAccountComponent store, ZMailSearchCriteria criteria, String value) {
        ZMailSearchQuery query = new ZMailSearchQuery("s", new ZMailSearchFilter[] {new ZMailSearchFilter(criteria, value)}, 10);
        List<String> ids = new ArrayList<>();
        store.searchAccount("5", "9", query).getResults().forEach(doc -> ids.add(doc.getMessageId()));
        return ids;
    }

    @Test
    void indexedBatchIsFoundByAddressUrlAndWordsNewestFirst() throws Exception {
        try (ZMailMultiAccountComponent store = new ZMailMultiAccountComponent(dir.toString(), QUIET)) {
            List<ZMailIndexData[]> batch = new ArrayList<>(List.of(
                    mail("1", 1000L, "Alice@Example.com", "Budget review at https://example.com/report today"),
                    mail("2", 2000L, "bob@example.org", "<p>The budget numbers</p>")));
            store.indexMailBatch("5", "9", "c1", batch);

            assertEquals(List.of("1"), ids(store, ZMailSearchCriteria.FROM, "alice@example.com"));
            assertEquals(List.of("1"), ids(store, ZMailSearchCriteria.EMAIL_CONTAINS, "https://example.com/report"));
            assertEquals(List.of("2", "1"), ids(store, ZMailSearchCriteria.CONTAINS, "budget"));
        }
    }
}
