/*
 * Serves the service with Main.serve over two in-memory pipe pairs. It talks to it through an
 * lsp4j JSON-RPC proxy of ILuceneSearchService, as an outside client would. The client
 * initializes, indexes, commits and searches twice, once with a query object and once with a raw
 * JSON string. Closing the client's output then ends the server's input, and serve returns.
 */
package com.zoho.trident.windows.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zoho.trident.windows.lucene.LuceneSearchServiceTest.await;
import static com.zoho.trident.windows.lucene.LuceneSearchServiceTest.config;
import static com.zoho.trident.windows.lucene.LuceneSearchServiceTest.email;
import static com.zoho.trident.windows.lucene.LuceneSearchServiceTest.filters;

import com.zoho.trident.lucene.ZMailSearchResults;
import com.zoho.trident.lucene.query.ZMailSearchCriteria;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.windows.lucene.model.Email;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    @Test
    void servesRequestsOverPipesUntilInputEnds() throws Exception {
        PipedOutputStream clientOut = new PipedOutputStream();
        // Each pipe buffers 64 KiB (1 << 16), so a whole message can be written before the other
        // side reads it.
        PipedInputStream serverIn = new PipedInputStream(clientOut, 1 << 16);
        PipedOutputStream serverOut = new PipedOutputStream();
        PipedInputStream clientIn = new PipedInputStream(serverOut, 1 << 16);
        // serve blocks reading until its input ends, so it runs on another thread. Checked
        // exceptions are wrapped so that the future fails with them.
        CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
            try {
                Main.serve(serverIn, serverOut);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The local object exposes no methods, so the server has nothing to call back on the
        // client.
        Launcher<ILuceneSearchService> client = Launcher.createLauncher(new Object(), ILuceneSearchService.class, clientIn, clientOut);
        client.startListening();
        ILuceneSearchService remote = client.getRemoteProxy();

        assertTrue(await(remote.initialize(config(dir, false, null))));
        Email[] batch = {email("1", 1000L, "budget review"), email("2", 2000L, "lunch")};
        // Only the second mail has a sender, so the FROM search below matches it alone.
        batch[1].from = "bob@example.com";
        assertEquals(2, await(remote.indexAsync(batch, "c1")).getCount());
        assertTrue(await(remote.commitIndexes("5", "9")));

        ZMailSearchQuery query = new ZMailSearchQuery("s", filters(ZMailSearchCriteria.CONTAINS, "budget"), 10);
        query.setZuid("5");
        query.setAccId("9");
        ZMailSearchResults byObject = await(remote.searchMailAsync(query));
        assertEquals("1", byObject.getResults().get(0).getMessageId());
        // The raw JSON names the criterion by its enum constant and fills the same fields that the
        // query setters fill.
        String json = "{\"zuid\":\"5\",\"accId\":\"9\",\"sessionId\":\"t\",\"limit\":10,"
                + "\"searchFilters\":[{\"searchCriteria\":\"FROM\",\"value\":\"bob@example.com\"}]}";
        ZMailSearchResults byString = await(remote.searchAsync(json));
        assertEquals("2", byString.getResults().get(0).getMessageId());
        assertEquals(1, byString.getTotal());

        clientOut.close();
        // Awaiting the server's future checks that serve returned after its input closed, within
        // the 30-second bound.
        await(served);
    }
}
