package com.zoho.trident.windows.lucene.model;

/**
 * The index root and, when encryption is on, the Base64 AES-256 key.
 */
public class LuceneConfig {
    public String indexPath;
    public Boolean isEncryptionEnabled;
    public String encryptionKey;
}
