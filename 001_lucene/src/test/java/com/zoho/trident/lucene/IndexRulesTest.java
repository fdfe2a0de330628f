/*
 * Checks three indexing rules without an index writer. An address field value is split into
 * lowercased names and addresses. The content analyzer emits a particular token sequence for
 * markup, a possessive, a stop word and a hyphenated word. An encrypted directory reads back what
 * it wrote, keeps the plaintext out of the file, and refuses the file under another key or after a
 * single bit changes. QUIET comes from the component test, so nothing is logged.
 */
package com.zoho.trident.lucene;

import static com.zoho.trident.lucene.ZMailMultiAccountComponentTest.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.trident.lucene.util.EncryptedFileSystemDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexRulesTest {
    /**
     * JUnit makes a fresh directory for each test, and the encryption test reads its raw file "f"
     * from here.
     */
    @TempDir
    Path dir;

    @Test
    void addressValuesSplitIntoNameAndAddressWithASameNameKeptOnce() {
        Document doc = new Document();
        // Three comma-separated entries go in. A quoted name with an address gives the name and
        // the address, both lowercased. An entry whose name equals its address gives that address
        // once, and a bare address gives itself, so four values result.
        ZMailProperty.TO_ADDRESS_FULL.addToDocument(doc,
                "\"Alice Smith\" <Alice@Example.com>, bob@example.com <bob@example.com>, carol@example.com");
        assertEquals(List.of("alice smith", "alice@example.com", "bob@example.com", "carol@example.com"),
                List.of(doc.getValues("toAddressFull")));
    }

    @Test
    void contentLosesHtmlPossessivesAndStopWordsAndSplitsWiFi() throws IOException {
        List<String> tokens = new ArrayList<>();
        // The markup is removed, "John's" loses its possessive and is lowercased, the stop word
        // "the" is dropped, and "Wi-Fi" splits at the hyphen.
        try (TokenStream stream = ZMailCustomAnalyzer.getInstance().tokenStream("content", "<b>John's</b> the Wi-Fi")) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // The TokenStream contract needs reset() before the first incrementToken() and end()
            // after the last one.
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term.toString());
            }
            stream.end();
        }
        assertEquals(List.of("john", "wi", "fi"), tokens);
    }

    @Test
    void encryptedFileReadsBackButNotWhenChangedOrUnderAnotherKey() throws IOException {
        byte[] key = new byte[32];
        byte[] otherKey = new byte[32];
        // The second key differs only in its first byte, so a rejection shows that the key itself
        // is checked.
        otherKey[0] = 1;
        try (EncryptedFileSystemDirectory store = new EncryptedFileSystemDirectory(dir, key, QUIET)) {
            try (IndexOutput out = store.createOutput("f", IOContext.DEFAULT)) {
                out.writeString("secret mail");
            }
            try (IndexInput in = store.openInput("f", IOContext.DEFAULT)) {
                assertEquals("secret mail", in.readString());
            }
        }
        // The raw file is read after the store is closed. ISO_8859_1 maps each byte to one char,
        // so stored plaintext would show up as a substring.
        byte[] bytes = Files.readAllBytes(dir.resolve("f"));
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret"));
        try (EncryptedFileSystemDirectory other = new EncryptedFileSystemDirectory(dir, otherKey, QUIET)) {
            // The failure comes from openInput itself, before any read.
            assertThrows(IOException.class, () -> other.openInput("f", IOContext.DEFAULT));
        }
        // Flipping the lowest bit of the last byte is enough for the right key to refuse the file
        // at open.
        bytes[bytes.length - 1] ^= 1;
        Files.write(dir.resolve("f"), bytes);
        try (EncryptedFileSystemDirectory store = new EncryptedFileSystemDirectory(dir, key, QUIET)) {
            assertThrows(IOException.class, () -> store.openInput("f", IOContext.DEFAULT));
        }
    }
}
