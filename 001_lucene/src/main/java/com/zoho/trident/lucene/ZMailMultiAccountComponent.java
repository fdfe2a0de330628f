package com.zoho.trident.lucene;

import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.lucene.util.EncryptedFileSystemDirectory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;

/**
 * Multi-account wrapper for ZMailLuceneComponent.
 * Manages multiple accounts per user (zuid) with customer/account level separation.
 * Each zuid-accId combination gets its own ZMailLuceneComponent instance.
 *
 * <h3>Access Pattern - Lazy Initialization:</h3>
 * <p>{@link #indexMailBatch} and {@link #setInitialSyncCompleted} <b>create the account index on first access</b>.
 * The other {@code zuid + accId} methods only act on accounts that are already loaded and
 * otherwise return early or return default values.</p>
 *
 * <h3>Safe-Access Methods (Read-Only):</h3>
 * <p>Use these to inspect state or check if an account exists <b>without creating</b> an index:</p>
 * <table border="1">
 * <tr><th>Method</th><th>Description</th></tr>
 * <tr><td>{@link #getAccountCount()}</td><td>Total number of active accounts across all users</td></tr>
 * <tr><td>{@link #getCurrentIndexingMode(String, String)}</td><td>Current indexing mode, or {@code null} if not loaded</td></tr>
 * </table>
 *
 * <h3>Async Methods:</h3>
 * <p>All async variants (e.g., {@code indexMailBatchAsync}, {@code searchAccountAsync}) return
 * a {@link CompletableFuture} and execute on the configured shared executor.
 * These methods follow the same access pattern as their synchronous counterparts.</p>
 *
 * @see ZMailLuceneComponent
 */
public class ZMailMultiAccountComponent implements Closeable {
    
    /**
     * Two-level registry of zuid to accId to component. An account counts as loaded only while
     * present here, and only getOrCreateAccountIndex adds entries.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ZMailLuceneComponent>> userIndexes;
    private final String baseIndexPath;
    private final ExecutorService sharedExecutor; // Shared executor for async operations
    private final LuceneLogger logger;
    private final boolean encryptionEnabled;
    /**
     * Set once in the constructor; the same array is passed to every EncryptedFileSystemDirectory
     * and ZMailLuceneComponent created later.
     */
    private volatile byte[] encryptionKey; // Encryption key for all indexes (volatile for thread safety)
    
    /**
     * Creates multi-account component with default settings.
     * Uses virtual thread-per-task executor.
     * @param baseIndexPath Base directory for all account indexes
     * @param logger Logger for this component
     */
    public ZMailMultiAccountComponent(String baseIndexPath, LuceneLogger logger) throws IOException {
        this(baseIndexPath, logger, false, null, null);
    }
    
    /**
     * Creates multi-account component with encryption option.
     * Uses virtual thread-per-task executor.
     * @param baseIndexPath Base directory for all account indexes
     * @param logger Logger for this component
     * @param encryptionEnabled Whether to enable encryption
     */
    public ZMailMultiAccountComponent(String baseIndexPath, LuceneLogger logger, boolean encryptionEnabled) throws IOException {
        this(baseIndexPath, logger, encryptionEnabled, null, null);
    }
    
    /**
     * Creates multi-account component with encryption and custom encryption key.
     * Uses virtual thread-per-task executor.
     * @param baseIndexPath Base directory for all account indexes
     * @param logger Logger for this component
     * @param encryptionEnabled Whether to enable encryption
     * @param encryptionKey Encryption key (null stores indexes as plain text)
     */
    public ZMailMultiAccountComponent(String baseIndexPath, LuceneLogger logger, 
                                     boolean encryptionEnabled, byte[] encryptionKey) throws IOException {
        this(baseIndexPath, logger, encryptionEnabled, encryptionKey, null);
    }
    
    /**
     * Creates multi-account component with full configuration.
     * @param baseIndexPath Base directory for all account indexes
     * @param logger Logger for this component
     * @param encryptionEnabled Whether to enable encryption
     * @param encryptionKey Encryption key (null stores indexes as plain text)
     * @param executor Shared executor for async operations (null for auto-creation)
     */
    public ZMailMultiAccountComponent(String baseIndexPath, LuceneLogger logger, 
                                     boolean encryptionEnabled, byte[] encryptionKey,
                                     ExecutorService executor) throws IOException {
        this.baseIndexPath = baseIndexPath;
        this.logger = logger;
        this.encryptionEnabled = encryptionEnabled;
        // Copied so later changes to the caller's array do not alter the key. A null key makes
        // every account plain text whatever encryptionEnabled says.
        this.encryptionKey = encryptionKey != null ? Arrays.copyOf(encryptionKey, encryptionKey.length) : null;
        this.userIndexes = new ConcurrentHashMap<>(10);
        // Use shared executor instead of one per account
        this.sharedExecutor = executor != null ? executor : Executors.newVirtualThreadPerTaskExecutor();
        
        logger.log("Initializing multi-account Lucene component at: " + baseIndexPath);
        logger.log("Encryption enabled: " + encryptionEnabled);
        
        // Discover and pre-load all existing account indexes from disk
        discoverAndLoadExistingAccounts();
        
        // Counts only accounts that loaded; failed directories are logged and skipped, so this can
        // be lower than the number of account directories on disk.
        logger.log("Multi-account component initialized with " + getAccountCount() + " account(s)");
    }
    
    /**
     * Discover and pre-load all existing account indexes from disk at startup.
     * This scans the storage directory and loads all discovered zuid/accId combinations.
     */
    private void discoverAndLoadExistingAccounts() throws IOException {
        // On-disk layout is baseIndexPath/zuid/accId; every directory at the second level is taken
        // as an account id.
        Path basePath = Paths.get(baseIndexPath);
        
        if (!Files.exists(basePath)) {
            logger.log("Base index path does not exist yet, will be created on first index");
            // Nothing is loaded; the base directory is created later by getOrCreateAccountIndex.
            return; // No accounts yet
        }
        
        // Scan for zuid directories
        try (Stream<Path> zuidDirs = Files.list(basePath)) {
            zuidDirs.filter(Files::isDirectory)
                .forEach(zuidPath -> {
                    try {
                        // Scan for accId directories within each zuid
                        try (Stream<Path> accDirs = Files.list(zuidPath)) {
                            accDirs.filter(Files::isDirectory)
                                .forEach(accPath -> {
                                    // One failing account is logged and skipped so the rest still
                                    // load.
                                    try {
                                        String zuid = zuidPath.getFileName().toString();
                                        // Order matters here. Migration moves, rewrites or deletes
                                        // files while no component has them open. Only afterwards
                                        // does getOrCreateAccountIndex open the directory with the
                                        // configured key, so both agree on what is on disk.
                                        String accId = accPath.getFileName().toString();
                                        
                                        // List existing files for logging
                                        listExistingFiles(zuid, accId, accPath);
                                        
                                        // Check encryption status and handle migration BEFORE opening component
                                        handleEncryptionMigration(zuid, accId, accPath);
                                        
                                        // Pre-load the index into memory (triggers lazy loading in ConcurrentHashMap)
                                        getOrCreateAccountIndex(zuid, accId);
                                        logger.log("Pre-loaded index for zuid: " + zuid + " accId: " + accId);
                                    } catch (Exception loadEx) {
                                        // A failed account stays out of the registry.
                                        // indexMailBatch or setInitialSyncCompleted may create it
                                        // later without this migration step.
                                        logger.log("Failed to load " + accPath + ": " + loadEx.getMessage(), java.util.logging.Level.WARNING);
                                    }
                                });
                        }
                    } catch (IOException e) {
                        // A listing failure skips only this user's accounts.
                        logger.log("Error scanning " + zuidPath + ": " + e.getMessage(), java.util.logging.Level.WARNING);
                    }
                });
        }
    }
    
    /**
     * List existing files in an index directory for debugging/startup logging
     */
    private void listExistingFiles(String zuid, String accId, Path indexPath) {
        // Logging only; every exception is swallowed so listing never stops startup.
        try {
            if (!Files.exists(indexPath)) {
                logger.log("No existing files for " + zuid + "/" + accId + " - directory does not exist");
                return;
            }
            
            try (Stream<Path> files = Files.list(indexPath)) {
                String[] fileNames = files
                    .filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .sorted()
                    .toArray(String[]::new);
                
                if (fileNames.length == 0) {
                    logger.log("No existing files for " + zuid + "/" + accId + " - directory is empty");
                } else {
                    logger.log("Existing files for " + zuid + "/" + accId + " (" + fileNames.length + " files): " 
                        + String.join(", ", fileNames));
                }
            }
        } catch (Exception e) {
            logger.log("Error listing files for " + zuid + "/" + accId + ": " + e.getMessage());
        }
    }
    
    /**
     * Check if existing index files are encrypted by reading the first 4 bytes of a Lucene file.
     * Plain Lucene files start with a known magic number; anything else is treated as encrypted.
     */
    private boolean areExistingFilesEncrypted(Path indexPath) {
        // Returns false, treated as plain, whenever nothing can be determined. That covers no
        // recognizable file, fewer than 4 bytes, or any exception.
        try {
            // Find first .cfs, .cfe, .si, .fdx or segments_* file to check
            try (Stream<Path> files = Files.list(indexPath)) {
                // Plain .cfs, .cfe, .si, .fdx and segments_* files all begin with the Lucene codec
                // header, so any one of them can be probed. Which one findFirst picks follows the
                // unspecified directory listing order.
                Optional<Path> luceneFile = files
                    .filter(Files::isRegularFile)
                    .filter(f -> {
                        String name = f.getFileName().toString();
                        return name.endsWith(".cfs") || name.endsWith(".cfe") 
                            || name.endsWith(".si") || name.endsWith(".fdx") 
                            || name.startsWith("segments_");
                    })
                    .findFirst();
                
                if (luceneFile.isEmpty()) {
                    logger.log("No recognizable Lucene files found to check encryption status");
                    return false;
                }
                
                // Read first 4 bytes of the file
                byte[] header = new byte[4];
                try (InputStream is = Files.newInputStream(luceneFile.get())) {
                    // read returns -1 for an empty file, so that case also counts as too small and
                    // is reported as plain.
                    int bytesRead = is.read(header);
                    if (bytesRead < 4) {
                        logger.log("File too small to determine encryption status: " + luceneFile.get().getFileName());
                        return false;
                    }
                }
                
                // Lucene files start with CodecUtil.CODEC_MAGIC = 1071082519 (0x3fd76c17 big-endian)
                int magic = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) 
                          | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                // The four header bytes are assembled big-endian. For example, 3f d7 6c 17 gives
                // (0x3f<<24)|(0xd7<<16)|(0x6c<<8)|0x17 = 0x3fd76c17. The & 0xFF stops a negative
                // byte such as 0xd7 from sign-extending into the high bits.
                boolean isPlainLucene = (magic == CodecUtil.CODEC_MAGIC);
                
                logger.log("File " + luceneFile.get().getFileName() + " magic=0x" 
                    + Integer.toHexString(magic) + " \u2192 " + (isPlainLucene ? "PLAIN" : "ENCRYPTED"));
                
                // If not plain Lucene, assume encrypted
                return !isPlainLucene;
            }
        } catch (Exception e) {
            logger.log("Error checking encryption status: " + e.getMessage(), java.util.logging.Level.WARNING);
            return false; // Default to assuming plain if check fails
        }
    }
    
    /**
     * Handle encryption migration if the encryption configuration differs from the existing files.
     * Only acts if the directory contains files.
     */
    private void handleEncryptionMigration(String zuid, String accId, Path indexPath) throws IOException {
        // Check if directory has any files
        if (!Files.exists(indexPath)) {
            return; // No existing files
        }
        
        // Only regular files count; a directory holding just subdirectories is left untouched.
        boolean hasFiles;
        try (Stream<Path> files = Files.list(indexPath)) {
            hasFiles = files.filter(Files::isRegularFile).findAny().isPresent();
        }
        
        if (!hasFiles) {
            return; // No existing files
        }
        
        // Check current encryption status of existing files
        boolean filesEncrypted = areExistingFilesEncrypted(indexPath);
        
        // Determine if client wants encryption (requires BOTH flag AND key)
        boolean shouldEncrypt = encryptionEnabled && encryptionKey != null;
        
        // Encryption is wanted only when the flag and the key are both set. This is the same test
        // getOrCreateAccountIndex uses for keyToUse, so the component opens what migration leaves
        // behind. The four branches cover every pairing of wanted versus detected state.
        if (shouldEncrypt && !filesEncrypted) {
            // Files are plain, client wants encrypted (has flag + key)
            logger.log("Encryption mismatch for " + zuid + "/" + accId 
                + ": files are PLAIN but encryption is ENABLED. Migrating...");
            migrateIndex(zuid, accId, indexPath, false, true);
            logger.log("Migration to ENCRYPTED completed for " + zuid + "/" + accId);
            
        } else if (!shouldEncrypt && filesEncrypted) {
            // Files are encrypted, client doesn't want encryption (no flag or no key)
            logger.log("Encryption mismatch for " + zuid + "/" + accId 
                + ": files are ENCRYPTED but encryption is DISABLED. Migrating...");
            migrateIndex(zuid, accId, indexPath, true, false);
            logger.log("Migration to PLAIN TEXT completed for " + zuid + "/" + accId);
            
        } else if (shouldEncrypt && filesEncrypted) {
            // Files are encrypted, client wants encrypted — verify key matches
            if (!canDecryptWithCurrentKey(indexPath)) {
                logger.log("Key mismatch for " + zuid + "/" + accId 
                    + ": files encrypted with a different key. Deleting for re-sync...", java.util.logging.Level.WARNING);
                // After this the account opens as an empty index with no commit user data, so its
                // progress reads as if indexing never ran.
                deleteAllFilesInDirectory(indexPath);
                logger.log("Deleted unreadable index files for " + zuid + "/" + accId + ". Client will re-sync.");
            } else {
                logger.log("Encryption state matches for " + zuid + "/" + accId + ": ENCRYPTED");
            }
            
        } else {
            // Files are plain, client wants plain — no action needed
            logger.log("Encryption state matches for " + zuid + "/" + accId + ": PLAIN");
        }
    }
    
    /**
     * Verify that existing encrypted files can be read with the current encryption key.
     * Attempts to open the first segments_* file found.
     *
     * @param indexPath Path to the account's index directory
     * @return true if the key successfully decrypts the files, false otherwise
     */
    private boolean canDecryptWithCurrentKey(Path indexPath) {
        // Success only means openInput did not throw; no bytes are read. A wrong key is detected
        // only if EncryptedFileSystemDirectory.openInput itself fails for it.
        try {
            // Find a segments file to verify against
            Optional<String> segmentsFile;
            try (Stream<Path> files = Files.list(indexPath)) {
                segmentsFile = files
                    .filter(Files::isRegularFile)
                    .map(f -> f.getFileName().toString())
                    .filter(name -> name.startsWith("segments_"))
                    .findFirst();
            }

            if (segmentsFile.isEmpty()) {
                logger.log("No segments file found to verify key \u2014 assuming key is valid");
                return true; // No segments file means no index yet, nothing to verify
            }

            // Try to open the file with the encrypted directory using current key
            try (EncryptedFileSystemDirectory testDir = new EncryptedFileSystemDirectory(indexPath, encryptionKey, logger);
                 IndexInput input = testDir.openInput(segmentsFile.get(), null)) {
                // Successfully opened — key matches
                return true;
            }
        } catch (Exception e) {
            logger.log("Key verification failed for " + indexPath + ": " + e.getMessage(), java.util.logging.Level.WARNING);
            // Any failure returns false, including I/O errors unrelated to the key, and the caller
            // then deletes the account's files.
            return false;
        }
    }

    /**
     * Delete all regular files in a directory.
     */
    private void deleteAllFilesInDirectory(Path dirPath) {
        // Only top-level regular files are deleted. A failed delete is logged and the rest
        // continue, so files may remain; this method never throws.
        try (Stream<Path> files = Files.list(dirPath)) {
            files.filter(Files::isRegularFile)
                .forEach(f -> {
                    try {
                        Files.delete(f);
                    } catch (IOException deleteEx) {
                        logger.log("Failed to delete " + f.getFileName() + ": " + deleteEx.getMessage(), java.util.logging.Level.WARNING);
                    }
                });
        } catch (IOException e) {
            logger.log("Error listing files for deletion in " + dirPath + ": " + e.getMessage(), java.util.logging.Level.WARNING);
        }
    }
    
    /**
     * Migrate index from one encryption state to another.
     */
    private void migrateIndex(String zuid, String accId, Path indexPath, 
                            boolean sourceEncrypted, boolean targetEncrypted) throws IOException {
        // The backup is created in the same parent directory as the account, named
        // "<accId>_backup_<epoch millis>". The timestamp keeps repeated migrations from colliding.
        Path backupPath = indexPath.resolveSibling(accId + "_backup_" + System.currentTimeMillis());
        
        try {
            // Move existing files to backup directory
            Files.createDirectories(backupPath);
            try (Stream<Path> files = Files.list(indexPath)) {
                // Moving everything out leaves indexPath empty, so the writer below starts a new
                // index there. A failed move surfaces as UncheckedIOException, which the outer
                // catch handles like any other failure.
                files.filter(Files::isRegularFile)
                    .forEach(f -> {
                        try {
                            Files.move(f, backupPath.resolve(f.getFileName()));
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    });
            }
            logger.log("Backed up existing files to " + backupPath);
            
            // Create source directory (where old data is)
            Directory sourceDir = sourceEncrypted 
                ? new EncryptedFileSystemDirectory(backupPath, encryptionKey, logger)
                : FSDirectory.open(backupPath);
            
            // Create target directory (where new data goes)
            Directory targetDir = targetEncrypted
                ? new EncryptedFileSystemDirectory(indexPath, encryptionKey, logger)
                : FSDirectory.open(indexPath);
            
            // Extract commit user data BEFORE migration (critical for preserving change-ID)
            Map<String, String> commitUserData = new HashMap<>();
            
            try {
                // The user data is read from the source before addIndexes because addIndexes
                // copies segments but not the source commit's user data. Without setLiveCommitData
                // the migrated index would lose values such as the stored last change id.
                DirectoryReader reader = DirectoryReader.open(sourceDir);
                Map<String, String> existingData = reader.getIndexCommit().getUserData();
                if (existingData != null && !existingData.isEmpty()) {
                    commitUserData.putAll(existingData);
                    logger.log("Preserved commit user data during migration for " + zuid + "/" + accId + ": " + commitUserData);
                }
                // An exception while reading is treated as "no user data" and migration continues.
                reader.close();
            } catch (Exception e) {
                // No existing commit data (new file or empty index)
                logger.log("No existing commit data to preserve for " + zuid + "/" + accId);
            }
            
            // Copy documents from source to target
            try {
                IndexWriterConfig config = new IndexWriterConfig(ZMailCustomAnalyzer.getInstance());
                try (IndexWriter writer = new IndexWriter(targetDir, config)) {
                    // Add all indexes from source
                    writer.addIndexes(sourceDir);
                    
                    // Restore commit user data BEFORE commit (critical for migration)
                    if (!commitUserData.isEmpty()) {
                        // Live commit data must be set before commit() to be recorded in that
                        // commit.
                        writer.setLiveCommitData(commitUserData.entrySet());
                        logger.log("Restored commit user data after migration for " + zuid + "/" + accId);
                    }
                    
                    writer.commit();
                    logger.log("Index data migrated successfully for " + zuid + "/" + accId);
                }
            } finally {
                // Both directories are closed even when the copy fails; the exception then reaches
                // the outer catch and the restore.
                sourceDir.close();
                targetDir.close();
            }
            
            // Clean up backup
            deleteDirectory(backupPath);
            logger.log("Backup cleaned up for " + zuid + "/" + accId);
            
        } catch (Exception e) {
            logger.log("Migration failed for " + zuid + "/" + accId + ": " + e.getMessage(), java.util.logging.Level.SEVERE);
            // Try to restore from backup if it exists
            if (Files.exists(backupPath)) {
                try {
                    // Delete partially created files
                    try (Stream<Path> files = Files.list(indexPath)) {
                        files.filter(Files::isRegularFile)
                            .forEach(f -> {
                                try {
                                    Files.deleteIfExists(f);
                                } catch (IOException ignored) {}
                            });
                    }
                    // Restore original files
                    try (Stream<Path> files = Files.list(backupPath)) {
                        files.filter(Files::isRegularFile)
                            .forEach(f -> {
                                try {
                                    Files.move(f, indexPath.resolve(f.getFileName()));
                                } catch (IOException ignored) {
                                    logger.log("Failed to restore file: " + f.getFileName(), java.util.logging.Level.WARNING);
                                }
                            });
                    }
                    deleteDirectory(backupPath);
                    logger.log("Restored original files from backup for " + zuid + "/" + accId);
                } catch (Exception restoreEx) {
                    logger.log("Failed to restore backup for " + zuid + "/" + accId + ": " + restoreEx.getMessage(),
                        java.util.logging.Level.SEVERE);
                }
            }
            // Always rethrown, so during discovery the account is skipped rather than opened over
            // a half-migrated directory.
            throw new IOException("Index migration failed for " + zuid + "/" + accId, e);
        }
    }
    
    /**
     * IndexMailBatch API: Index mail batch for specific user account.
     * Creates the account index if it does not exist yet.
     * @param zuid User identifier
     * @param accId Account identifier
     * @param lastChangeId Last change identifier passed to the account's component
     * @param mailList Batch of mails to index
     * @return IndexBatchResponse from the account's component
     */
    public IndexBatchResponse indexMailBatch(String zuid, String accId, String lastChangeId, java.util.List<ZMailIndexData[]> mailList) throws Exception {
        // Creates the account on first use. A directory first opened here gets no encryption
        // check, only getOrCreateAccountIndex's delete-and-recreate fallback.
        ZMailLuceneComponent component = getOrCreateAccountIndex(zuid, accId);
        return component.indexMailBatch(mailList, lastChangeId);
    }
    
    /**
     * Async version of IndexMailBatch using shared executor.
     * 
     * Thread Pool Usage:
     * - Single shared executor for ALL accounts (vs one pool per account)
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param lastChangeId Last change identifier passed to the account's component
     * @param mailList Batch of mails to index
     * @return CompletableFuture containing IndexBatchResponse
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<IndexBatchResponse> indexMailBatchAsync(String zuid, String accId, String lastChangeId, java.util.List<ZMailIndexData[]> mailList) {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        // The checked exception is wrapped so the future completes exceptionally with the original
        // as cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return indexMailBatch(zuid, accId, lastChangeId, mailList);
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        }, sharedExecutor);
    }
    
    /**
     * Commit pending changes for specific user account to disk.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     */
    public void commitAccount(String zuid, String accId) throws IOException {
        // An unknown user or account is a silent no-op; no index is created.
        var accountMap = userIndexes.get(zuid);
        if (accountMap == null) {
            return; // No data for this user
        }
        
        var component = accountMap.get(accId);
        if (component == null) {
            return; // No data for this account
        }
        
        component.commit();
    }
    
    /**
     * Async version of commitAccount using shared executor.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @return CompletableFuture that completes when commit finishes
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<Void> commitAccountAsync(String zuid, String accId) {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        return CompletableFuture.runAsync(() -> {
            try {
                commitAccount(zuid, accId);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, sharedExecutor);
    }
    
    /**
     * Commit all accounts across all users
     */
    public void commitAllAccounts() throws IOException {
        // The first IOException stops the loop, so later accounts stay uncommitted. Iteration is
        // weakly consistent with concurrent adds and removes.
        for (var accountMap : userIndexes.values()) {
            for (var component : accountMap.values()) {
                component.commit();
            }
        }
    }
    
    /**
     * Async version of commitAllAccounts using shared executor.
     * 
     * Thread Pool Usage:
     * - Single shared executor handles all accounts
     * - Each account across all users gets its own commit task
     * 
     * @return CompletableFuture that completes when all accounts are committed
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<Void> commitAllAccountsAsync() {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        
        // CompletableFuture.allOf() combines multiple futures - completes when ALL complete
        // If any fail, the entire operation fails
        java.util.List<CompletableFuture<Void>> commitFutures = new java.util.ArrayList<>();
        
        for (var accountMap : userIndexes.values()) {
            for (var component : accountMap.values()) {
                // One task per account over a snapshot taken by this loop; accounts added
                // afterwards are not included.
                commitFutures.add(CompletableFuture.runAsync(() -> {  // Start async commit
                    try {
                        component.commit();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, sharedExecutor));  // Use shared pool, allOf() waits for all
            }
        }
        
        // allOf completes only after every task ends, exceptionally if any failed. An empty
        // registry yields an already completed future.
        return CompletableFuture.allOf(commitFutures.toArray(new CompletableFuture[0]));
    }
    
    /**
     * DeleteMailBatch API: Delete mails by message IDs for specific user account.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param messageIdsToBeDeleted List of message IDs to delete
     */
    public void deleteDocuments(String zuid, String accId, java.util.List<String> messageIdsToBeDeleted) throws IOException {
        var accountMap = userIndexes.get(zuid);
        if (accountMap == null) {
            return; // No data for this user
        }
        
        var component = accountMap.get(accId);
        if (component == null) {
            return; // No data for this account
        }
        
        component.deleteDocuments(zuid, accId, messageIdsToBeDeleted);
    }
    
    /**
     * Async version of deleteDocuments using shared executor.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param messageIdsToBeDeleted List of message IDs to delete
     * @return CompletableFuture that completes when deletion finishes
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<Void> deleteDocumentsAsync(String zuid, String accId, java.util.List<String> messageIdsToBeDeleted) {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        
        return CompletableFuture.runAsync(() -> {
            try {
                deleteDocuments(zuid, accId, messageIdsToBeDeleted);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, sharedExecutor);
    }
    
    /**
     * SetInitialSync API: Mark initial sync as completed/failed for specific user account.
     * Creates the account index if it does not exist yet.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param completed true if initial sync completed successfully
     */
    public boolean setInitialSyncCompleted(String zuid, String accId, boolean completed) throws IOException {
        ZMailLuceneComponent component = getOrCreateAccountIndex(zuid, accId);
        return component.setInitialSyncCompleted(zuid, accId, completed);
    }
    
    /**
     * Async version of setInitialSyncCompleted using shared executor.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param completed true if initial sync completed successfully
     * @return CompletableFuture with the result of setInitialSyncCompleted
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<Boolean> setInitialSyncCompletedAsync(String zuid, String accId, boolean completed) {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                return setInitialSyncCompleted(zuid, accId, completed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, sharedExecutor);
    }
    
    /**
     * Delete a specific account or all accounts for a user.
     * 
     * <p>Performs shutdown and deletion in a single operation:</p>
     * <ul>
     *   <li>If accId is provided: Removes that specific account from memory, closes index, and deletes its data</li>
     *   <li>If accId is null/empty: Closes and removes all accounts for the user, deletes entire user directory</li>
     * </ul>
     * 
     * @param zuid User identifier
     * @param accId Account identifier (null or empty to delete all accounts for user)
     * @throws IOException if file deletion fails
     */
    public void deleteAccount(String zuid, String accId) throws IOException {
        // A whitespace-only accId also means the whole user.
        if (accId == null || accId.trim().isEmpty()) {
            // Delete all accounts for the user
            deleteUser(zuid);
        } else {
            // Remove account from memory and delete from disk
            ConcurrentHashMap<String, ZMailLuceneComponent> accountMap = userIndexes.get(zuid);
            // Removed before closing so later lookups no longer return the component being closed.
            ZMailLuceneComponent component = accountMap != null ? accountMap.remove(accId) : null;
            if (component != null) {
                component.close();
                logger.log("Closed index for " + zuid + " " + accId);
            }
            
            // Drop the user entry only when it has no accounts left
            if (accountMap != null && accountMap.isEmpty()) {
                // Checked again under the user's entry, so an account added meanwhile keeps it.
                userIndexes.computeIfPresent(zuid, (user, accounts) -> accounts.isEmpty() ? null : accounts);
            }
            
            // Disk deletion runs even when the account was not loaded, so unloaded directories are
            // removed too.
            Path accountPath = Paths.get(baseIndexPath, zuid, accId);
            if (Files.exists(accountPath)) {
                // deleteDirectory logs per-path failures instead of throwing; a directory that
                // remains is reported as a failure.
                deleteDirectory(accountPath);
                if (Files.exists(accountPath)) {
                    throw new IOException("Failed to delete index directory " + accountPath);
                }
                logger.log("Deleted index directory for zuid: " + zuid + " accId: " + accId);
            }
        }
    }
    
    /**
     * Delete all accounts for a specific user.
     * 
     * <p>Calling {@code deleteAccount(zuid, null)} has the same effect.</p>
     * 
     * <p>Removes the user's accounts from memory, closes their indexes, and deletes
     * the user directory from disk.</p>
     * 
     * @param zuid User identifier
     * @throws IOException if file deletion fails
     */
    public void deleteUser(String zuid) throws IOException {
        // Close all accounts for this user and remove from map
        ConcurrentHashMap<String, ZMailLuceneComponent> accountMap = userIndexes.remove(zuid);
        // Close failures are logged, not rethrown, and the directory is still deleted.
        if (accountMap != null) {
            for (var entry : accountMap.entrySet()) {
                try {
                    entry.getValue().close();
                    logger.log("Closed index for zuid: " + zuid + " accId: " + entry.getKey());
                } catch (IOException e) {
                    logger.log("Error closing index for zuid: " + zuid + " accId: " + entry.getKey() 
                        + ": " + e.getMessage(), java.util.logging.Level.WARNING);
                }
            }
        }
        
        // Delete entire user directory and all accounts
        Path userPath = Paths.get(baseIndexPath, zuid);
        // Deleted from disk whether or not the user was loaded.
        if (Files.exists(userPath)) {
            deleteDirectory(userPath);
            if (Files.exists(userPath)) {
                throw new IOException("Failed to delete index directory " + userPath);
            }
            logger.log("Deleted all indexes for user " + zuid);
        }
    }

    /**
     * Delete every account index tracked across all users and clear the in-memory registry.
     *
     * @return total number of accounts whose indexes were deleted
     * @throws IOException if directory deletion fails
     */
    public int deleteAllAccounts() throws IOException {
        int accountCount = 0;
        // Keys are snapshotted because deleteUser removes entries during the loop. Only loaded
        // users are counted and deleted; other directories under baseIndexPath remain.
        java.util.List<String> zuids = new java.util.ArrayList<>(userIndexes.keySet());

        for (String zuid : zuids) {
            ConcurrentHashMap<String, ZMailLuceneComponent> accountMap = userIndexes.get(zuid);
            if (accountMap != null) {
                accountCount += accountMap.size();
            }
            deleteUser(zuid);
        }

        logger.log("Deleted all " + accountCount + " account(s) from system");
        return accountCount;
    }
    
    /**
     * SearchMail API: Search emails for specific user account.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param searchQuery Search query
     * @return SearchResults with messages and statistics, or empty results if the account is not loaded
     */
    public ZMailSearchResults searchAccount(String zuid, String accId, ZMailSearchQuery searchQuery) {
        var accountMap = userIndexes.get(zuid);
        if (accountMap == null) {
            // An unloaded account yields an empty success result; searchQuery must be non-null
            // here as well.
            return new ZMailSearchResults("success", 0L, java.util.Collections.emptyList(), searchQuery.getIsSortByTime());
        }
        
        var component = accountMap.get(accId);
        if (component == null) {
            return new ZMailSearchResults("success", 0L, java.util.Collections.emptyList(), searchQuery.getIsSortByTime());
        }
        
        return component.searchMail(searchQuery);
    }
    
    /**
     * Async version of searchAccount using shared executor.
     * 
     * @param zuid User identifier
     * @param accId Account identifier
     * @param searchQuery Search query
     * @return CompletableFuture containing SearchResults
     * @throws IllegalStateException if component was created without executor
     */
    public CompletableFuture<ZMailSearchResults> searchAccountAsync(String zuid, String accId, ZMailSearchQuery searchQuery) {
        if (sharedExecutor == null) {
            throw new IllegalStateException("Async operations require an executor. Use constructor with executor parameter.");
        }
        
        return CompletableFuture.supplyAsync(() -> {
            return  searchAccount(zuid, accId, searchQuery);
        }, sharedExecutor);
    }

    /**
     * Explicitly remove a search session, freeing it immediately.
     *
     * @param sessionId The session identifier to remove.
     */
    public void removeSearchSession(String sessionId) {
        // Sessions live in the SearchSessionManager singleton, keyed only by session id, not by
        // user or account.
        SearchSessionManager.getInstance().closeSession(sessionId);
    }
    
    /**
     * Enable bulk indexing mode for a specific account, if it is loaded
     */
    public void enableBulkMode(String zuid, String accId) throws IOException {
        var accountMap = userIndexes.get(zuid);
        if (accountMap != null) {
            var component = accountMap.get(accId);
            if (component != null) {
                ZMailLuceneComponent.IndexingMode currentMode = component.getCurrentIndexingMode();
                
                // Calls enableBulkMode only when the mode differs; an unloaded account is a no-op.
                if (currentMode == ZMailLuceneComponent.IndexingMode.BULK) {
                    logger.log("Account " + zuid + " " + accId + " is already in BULK mode, no change needed");
                } else {
                    component.enableBulkMode();
                    logger.log("Account " + zuid + " " + accId + " switched from " + currentMode + " to BULK mode");
                }
            }
        }
    }
    
    /**
     * Enable incremental indexing mode for a specific account, if it is loaded
     */
    public void enableIncrementalMode(String zuid, String accId) throws IOException {
        var accountMap = userIndexes.get(zuid);
        if (accountMap != null) {
            var component = accountMap.get(accId);
            if (component != null) {
                ZMailLuceneComponent.IndexingMode currentMode = component.getCurrentIndexingMode();
                
                // Calls enableIncrementalMode only when the mode differs; an unloaded account is a
                // no-op.
                if (currentMode == ZMailLuceneComponent.IndexingMode.INCREMENTAL) {
                    logger.log("Account " + zuid + " " + accId + " is already in INCREMENTAL mode, no change needed");
                } else {
                    component.enableIncrementalMode();
                    logger.log("Account " + zuid + " " + accId + " switched from " + currentMode + " to INCREMENTAL mode");
                }
            }
        }
    }
    
    /**
     * Get current indexing mode for a specific account
     */
    public ZMailLuceneComponent.IndexingMode getCurrentIndexingMode(String zuid, String accId) {
        var accountMap = userIndexes.get(zuid);
        if (accountMap != null) {
            var component = accountMap.get(accId);
            // null means the account is not loaded, not a mode.
            return component != null ? component.getCurrentIndexingMode() : null;
        }
        return null;
    }
    
    /**
     * Get indexing progress for specific user account
     * Returns a map containing indexing statistics for the specified account
     * 
     * @param zuid User identifier  
     * @param accId Account identifier
     * @return Map with account-specific indexing progress information
     */
    public Map<String, String> getIndexingProgress(String zuid, String accId) throws IOException {
        var accountMap = userIndexes.get(zuid);
        if (accountMap == null) {
            return getDefaultIndexingProgress();
        }
        
        var component = accountMap.get(accId);
        if (component == null) {
            return getDefaultIndexingProgress();
        }
        
        // Get the actual account-specific progress from individual Lucene component
        return component.getIndexingProgress(zuid, accId);
    }

    /**
     * Get live indexing progress for a specific account.
     *
     * @param zuid  User identifier
     * @param accId Account identifier
     * @return Map with live progress fields, or default values if the account is not loaded
     * @throws IOException if there's an error reading live stats
     *
     * @see #getIndexingProgress(String, String)
     */
    public Map<String, String> getLiveIndexingProgress(String zuid, String accId) throws IOException {
        var accountMap = userIndexes.get(zuid);
        if (accountMap == null) {
            return getDefaultIndexingProgress();
        }

        var component = accountMap.get(accId);
        if (component == null) {
            return getDefaultIndexingProgress();
        }

        return component.getLiveIndexingProgress(zuid, accId);
    }

    /**
     * Get indexing progress for all accounts across all users
     * Returns a map with keys in format "zuid#accId" and their indexing progress
     * 
     * @return Map with "zuid#accId" as key and indexing progress map as value
     */
    public Map<String, Map<String, String>> getAllIndexingProgress() throws IOException {
        Map<String, Map<String, String>> allProgress = new HashMap<>();
        
        for (var userEntry : userIndexes.entrySet()) {
            String zuid = userEntry.getKey();
            var accountMap = userEntry.getValue();
            
            for (var accountEntry : accountMap.entrySet()) {
                String accId = accountEntry.getKey();
                // For example, zuid "100" and accId "7" give the key "100#7".
                String key = zuid + "#" + accId;
                
                // Get actual progress from each account's index
                Map<String, String> progress = accountEntry.getValue().getIndexingProgress(zuid, accId);
                allProgress.put(key, progress);
            }
        }
        
        return allProgress;
    }
    
    /**
     * Get the total number of accounts currently being managed
     * @return Total account count across all users
     */
    public int getAccountCount() {
        // Sum of per-user sizes; under concurrent changes this is a momentary value.
        return userIndexes.values().stream()
            .mapToInt(ConcurrentHashMap::size)
            .sum();
    }
    
    /**
     * Get default indexing progress for non-existent or uninitialized accounts
     */
    private Map<String, String> getDefaultIndexingProgress() {
        // A fresh mutable map on every call, so callers may change it without affecting others.
        Map<String, String> emptyProgress = new HashMap<>();
        emptyProgress.put("count", "0");  // No documents indexed
        emptyProgress.put("lastMessageId", "");  // No last message ID
        emptyProgress.put("lastChangeId", "");  // No last change ID
        emptyProgress.put("initialSyncCompleted", "false");  // Not started
        return emptyProgress;
    }
    
    /**
     * Get or create index component for a user-account combination
     * Uses ConcurrentMap's computeIfAbsent for thread-safe lazy index creation
     */
    private ZMailLuceneComponent getOrCreateAccountIndex(String zuid, String accId) {
        // computeIfAbsent on ConcurrentHashMap runs this factory at most once per accId while
        // other updates to that key wait. The whole index open, including the fallback, happens
        // under that lock, so the factory must never modify accountMap itself. If it throws,
        // nothing is stored and the exception reaches the caller.
        Function<String, ZMailLuceneComponent> openIndex =
            k -> {
                try {
                    // Create account-specific directory
                    Path indexPath = Paths.get(baseIndexPath, zuid, accId);
                    // Also creates baseIndexPath and the zuid directory when missing; does nothing
                    // if they exist.
                    Files.createDirectories(indexPath);
                    logger.log("Created index directory for zuid: " + zuid + " accId: " + accId + " at " + indexPath);
                    
                    // Per-account encryption choice (flag=ENABLED + key=PRESENT → encrypted, else plain)
                    // Migration check in handleEncryptionMigration() handles existing files
                    // and migrates if encryption config has changed
                    byte[] keyToUse = (encryptionEnabled && encryptionKey != null) ? encryptionKey : null;
                    
                    // Log account encryption status
                    String encryptionStatus = keyToUse != null ? "ENCRYPTED" : "PLAIN TEXT";
                    logger.log("Using " + encryptionStatus + " storage for " + zuid + "/" + accId);
                    
                    try {
                        return new ZMailLuceneComponent(indexPath.toString(), logger, keyToUse);
                    } catch (Exception e) {
                        // If opening fails (e.g. corrupted encrypted files from key change),
                        // delete all files and create a fresh index
                        logger.log("Failed to open existing index for " + zuid + "/" + accId 
                            + ": " + e.getMessage() + ". Deleting and creating fresh index.", 
                            java.util.logging.Level.WARNING);
                        // Every file of the account is deleted and its data lost before the second
                        // open. If that also fails with an IOException, it becomes
                        // UncheckedIOException below and nothing is stored.
                        deleteAllFilesInDirectory(indexPath);
                        return new ZMailLuceneComponent(indexPath.toString(), logger, keyToUse);
                    }
                } catch (IOException e) {
                    // Lambdas passed to computeIfAbsent cannot throw checked exceptions.
                    throw new UncheckedIOException("Failed to create index for " + zuid + " " + accId, e);
                }
            };
        // The account is added while compute holds the user's entry, so deleteAccount cannot drop
        // that entry between the lookup and the insertion and leave the new account detached.
        ZMailLuceneComponent[] component = new ZMailLuceneComponent[1];
        userIndexes.compute(zuid, (user, accounts) -> {
            var accountMap = accounts != null ? accounts : new ConcurrentHashMap<String, ZMailLuceneComponent>(5);
            component[0] = accountMap.computeIfAbsent(accId, openIndex);
            return accountMap;
        });
        return component[0];
    }
    
    /**
     * Recursively delete a directory
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order deletes children before parents, for example a/b/c.txt, then a/b, then
            // a.
            walk.sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        // A failure is logged and the walk continues; its parents then fail to
                        // delete as well.
                        Files.delete(path);
                    } catch (IOException e) {
                        logger.log("Failed to delete " + path + ": " + e.getMessage(), java.util.logging.Level.WARNING);
                    }
                });
        }
    }
    
    /**
     * Convert byte array to hex string
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x prints each byte as two lowercase hex digits using its unsigned value, so -1
            // becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * Close all managed indexes and cleanup resources
     * Closes all account indexes and shuts down the shared executor
     */
    @Override
    public void close() throws IOException {
        logger.log("Closing multi-account component with " + getAccountCount() + " account(s)");
        
        for (var userEntry : userIndexes.entrySet()) {
            String zuid = userEntry.getKey();
            var accountMap = userEntry.getValue();
            
            for (var accountEntry : accountMap.entrySet()) {
                String accId = accountEntry.getKey();
                try {
                    // Each close failure is logged and the remaining accounts are still closed.
                    accountEntry.getValue().close();
                    logger.log("Closed index for zuid: " + zuid + " accId: " + accId);
                } catch (IOException e) {
                    logger.log("Error closing index for zuid: " + zuid + " accId: " + accId 
                        + ": " + e.getMessage(), java.util.logging.Level.SEVERE);
                }
            }
        }
        // Cleared only after every component was closed.
        userIndexes.clear();
        
        // Shutdown shared executor
        if (sharedExecutor != null) {
            // shutdown() lets submitted tasks run but does not wait for them; the indexes are
            // already closed at this point.
            sharedExecutor.shutdown();
        }
        
        logger.log("Multi-account component closed successfully");
    }
}
