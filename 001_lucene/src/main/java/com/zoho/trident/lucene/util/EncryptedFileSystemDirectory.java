/*
 * Implements a Lucene Directory that stores every file on disk as a single AES-GCM encrypted blob
 * laid out as [12-byte IV][ciphertext][16-byte tag]. An output buffers all written bytes in memory
 * and only encrypts and writes the file when it is closed, using a fresh random IV each time. An
 * input reads and decrypts the whole file when it is opened, then serves reads, seeks and slices
 * from that in-memory plaintext. The shared openFiles set reserves names between createOutput and
 * the output's close, so delete, rename and a second create of the same name are refused
 * meanwhile. Locks are kept only in an in-memory map, and once close() runs every other public
 * operation throws AlreadyClosedException.
 */
package com.zoho.trident.lucene.util;

import com.zoho.trident.lucene.LuceneLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;

public class EncryptedFileSystemDirectory extends Directory {

    /**
     * GCM both encrypts and authenticates, so any change to a file's bytes, or use of a different
     * key, makes decryption fail instead of returning altered data.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * The IV is stored as the first 12 bytes of every file, and the reader splits the file at this
     * offset.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Given in bits, as GCMParameterSpec expects. Dividing by 8 gives the 16 tag bytes appended to
     * the ciphertext, so each file is 12 + 16 = 28 bytes larger on disk than its plaintext.
     */
    private static final int TAG_LENGTH = 128;

    private final Path indexDirectory;
    private final SecretKey encryptionKey;
    /**
     * Holds the names of outputs that have been created and not yet closed. Check-then-add
     * sequences synchronize on the set itself, so two callers cannot both reserve the same name.
     */
    private final Set<String> openFiles;
    /**
     * Lock names held by this instance, guarded by synchronizing on the map. No lock file is
     * written, so these locks only exclude callers that use this same object.
     */
    private final Map<String, Lock> locks;
    /**
     * Shared by all outputs so that each file gets its own random IV under the same key.
     */
    private final SecureRandom secureRandom;
    /**
     * Set to false once by close() and read by checkOpen().
     */
    private boolean isOpen = true;
    private final LuceneLogger logger;

    /**
     * Accepts only a 32-byte key, which makes it AES-256, and builds the key from a private copy
     * of the caller's array. The index directory and any missing parents are created, and an
     * existing directory is accepted.
     */
    public EncryptedFileSystemDirectory(Path indexDirectory, byte[] encryptionKeyBytes, LuceneLogger logger) throws IOException {
        if (encryptionKeyBytes == null) {
            throw new IllegalArgumentException("Encryption key bytes cannot be null");
        }

        if (encryptionKeyBytes.length != 32) {
            throw new IllegalArgumentException("Encryption key must be exactly 32 bytes for AES-256, got: " + encryptionKeyBytes.length);
        }

        this.indexDirectory = indexDirectory;
        this.logger = logger;

        byte[] keyCopy = Arrays.copyOf(encryptionKeyBytes, encryptionKeyBytes.length);

        this.encryptionKey = createSecretKeyFromBytes(keyCopy);
        this.openFiles = Collections.synchronizedSet(new HashSet<>());
        this.locks = new HashMap<>();
        this.secureRandom = new SecureRandom();

        logger.log("Creating directory structure: " + indexDirectory.toAbsolutePath());
        Files.createDirectories(indexDirectory);
        logger.log("Directory created successfully: " + Files.exists(indexDirectory));

        logger.log("EncryptedFileSystemDirectory initialized with external key");
        logger.log("Directory: " + indexDirectory.toAbsolutePath());
        logger.log("Encryption: AES-256-GCM (External Key)");
    }

    /**
     * Hashes the string with SHA-256 to get the 32-byte key, so a passphrase of any non-empty
     * length works and the same string always yields the same key.
     */
    public EncryptedFileSystemDirectory(Path indexDirectory, String encryptionKeyString, LuceneLogger logger) throws IOException {
        this(indexDirectory, stringToKeyBytes(encryptionKeyString), logger);
    }

    /**
     * Uses the key exactly as given, with no null or length check. A key the cipher rejects only
     * shows up later, when an output is closed or an input is opened, and it is then reported as
     * an IOException.
     */
    public EncryptedFileSystemDirectory(Path indexDirectory, SecretKey encryptionKey, LuceneLogger logger) throws IOException {
        this.indexDirectory = indexDirectory;
        this.encryptionKey = encryptionKey;
        this.logger = logger;
        this.openFiles = Collections.synchronizedSet(new HashSet<>());
        this.locks = new HashMap<>();
        this.secureRandom = new SecureRandom();

        logger.log("Creating directory structure: " + indexDirectory.toAbsolutePath());
        Files.createDirectories(indexDirectory);
        logger.log("Directory created successfully: " + Files.exists(indexDirectory));

        logger.log("EncryptedFileSystemDirectory initialized with provided key");
        logger.log("Directory: " + indexDirectory.toAbsolutePath());
        logger.log("Encryption: AES-256-GCM (Custom Key)");
    }

    private static SecretKey createSecretKeyFromBytes(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Wraps a failure to obtain SHA-256 in an unchecked exception, because the callers are a
     * constructor chain that declares only IOException.
     */
    private static byte[] stringToKeyBytes(String keyString) {
        if (keyString == null || keyString.isEmpty()) {
            throw new IllegalArgumentException("Encryption key string cannot be null or empty");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(keyString.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert string key to bytes", e);
        }
    }

    @Override
    public String[] listAll() throws IOException {
        checkOpen();
        logger.debug("Listing all files in directory: " + indexDirectory.toAbsolutePath());

        // The try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> entries = Files.list(indexDirectory)) {
            String[] files = entries
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> !name.startsWith(".") && !name.endsWith(".tmp"))
                    .sorted()
                    .toArray(String[]::new);

            logger.debug("Found " + files.length + " files: " + Arrays.toString(files));
            return files;
        } catch (IOException e) {
            logger.log("Error listing directory contents: " + e.getMessage());
            throw new IOException("Failed to list directory contents", e);
        }
    }

    @Override
    public void deleteFile(String name) throws IOException {
        checkOpen();
        Path filePath = indexDirectory.resolve(name);
        logger.debug("Deleting encrypted file: " + name);

        synchronized (openFiles) {
            if (openFiles.contains(name)) {
                throw new IOException("Cannot delete file " + name + " - file is still open");
            }
        }

        try {
            Files.deleteIfExists(filePath);
            logger.debug("File deleted: " + name);
        } catch (IOException e) {
            logger.log("Error deleting file " + name + ": " + e.getMessage());
            throw new IOException("Failed to delete file " + name, e);
        }
    }

    @Override
    public long fileLength(String name) throws IOException {
        checkOpen();
        Path filePath = indexDirectory.resolve(name);
        logger.debug("Checking file length for: " + filePath.toAbsolutePath());

        if (!Files.exists(filePath)) {
            logger.debug("File does not exist: " + filePath.toAbsolutePath());
            throw new FileNotFoundException("File not found: " + name);
        }

        try {
            long encryptedSize = Files.size(filePath);
            // Return the actual decrypted file size, not an estimate
            // Format: [IV (12 bytes)][Encrypted Data][GCM Tag (16 bytes)]
            if (encryptedSize < IV_LENGTH + TAG_LENGTH / 8) {
                // File too small to contain valid encrypted data
                return 0;
            }
            return encryptedSize - IV_LENGTH - (TAG_LENGTH / 8);
        } catch (IOException e) {
            logger.log("Error getting file length for " + name + ": " + e.getMessage());
            throw new IOException("Failed to get file length for " + name, e);
        }
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        checkOpen();
        Path filePath = indexDirectory.resolve(name);
        logger.debug("Creating encrypted output: " + name);
        logger.debug("Full file path: " + filePath.toAbsolutePath());
        logger.debug("Parent directory exists: " + Files.exists(filePath.getParent()));

        synchronized (openFiles) {
            if (openFiles.contains(name)) {
                throw new IOException("File " + name + " is already being written");
            }
            openFiles.add(name);
        }

        try {
            return new EncryptedIndexOutput(name, filePath, encryptionKey, secureRandom);
        } catch (Exception e) {
            synchronized (openFiles) {
                openFiles.remove(name);
            }
            logger.log("Error creating encrypted output for " + name + ": " + e.getMessage());
            throw new IOException("Failed to create encrypted output for " + name, e);
        }
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
        checkOpen();
        // The name is the prefix, then the current nanoTime, then the suffix. If that name is
        // already reserved the call fails and does not retry with another name.
        String tempName = prefix + System.nanoTime() + suffix;
        Path filePath = indexDirectory.resolve(tempName);
        logger.debug("Creating temporary encrypted output: " + tempName);
        logger.debug("Full temp file path: " + filePath.toAbsolutePath());

        synchronized (openFiles) {
            if (openFiles.contains(tempName)) {
                throw new IOException("Temporary file " + tempName + " already exists");
            }
            openFiles.add(tempName);
        }

        try {
            return new EncryptedIndexOutput(tempName, filePath, encryptionKey, secureRandom);
        } catch (Exception e) {
            synchronized (openFiles) {
                openFiles.remove(tempName);
            }
            logger.log("Error creating temporary encrypted output for " + tempName + ": " + e.getMessage());
            throw new IOException("Failed to create temporary encrypted output for " + tempName, e);
        }
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        checkOpen();
        Path filePath = indexDirectory.resolve(name);
        logger.debug("Attempting to open encrypted input: " + name);
        logger.debug("Full input file path: " + filePath.toAbsolutePath());

        if (!Files.exists(filePath)) {
            logger.debug("Input file does not exist: " + filePath.toAbsolutePath());
            throw new FileNotFoundException("File not found: " + name);
        }

        logger.debug("Opening encrypted input: " + name);
        try {
            return new EncryptedIndexInput(name, filePath, encryptionKey);
        } catch (Exception e) {
            logger.log("Error opening encrypted input for " + name + ": " + e.getMessage());
            throw new IOException("Failed to open encrypted input for " + name, e);
        }
    }

    @Override
    public Lock obtainLock(String name) throws IOException {
        checkOpen();
        synchronized (locks) {
            Lock existingLock = locks.get(name);
            if (existingLock != null) {
                throw new LockObtainFailedException("Lock already held: " + name);
            }

            Lock lock = new SimpleLock(name);
            locks.put(name, lock);
            logger.debug("Lock obtained: " + name);
            return lock;
        }
    }

    @Override
    public Set<String> getPendingDeletions() throws IOException {
        checkOpen();
        return Collections.emptySet();
    }

    @Override
    public void rename(String source, String dest) throws IOException {
        checkOpen();
        Path sourcePath = indexDirectory.resolve(source);
        Path destPath = indexDirectory.resolve(dest);
        logger.debug("Renaming encrypted file: " + source + " -> " + dest);

        synchronized (openFiles) {
            if (openFiles.contains(source) || openFiles.contains(dest)) {
                throw new IOException("Cannot rename - files are still open: " + source + " or " + dest);
            }
        }

        try {
            Files.move(sourcePath, destPath);
            logger.debug("File renamed successfully: " + source + " -> " + dest);
        } catch (IOException e) {
            logger.log("Error renaming file " + source + " to " + dest + ": " + e.getMessage());
            throw new IOException("Failed to rename file " + source + " to " + dest, e);
        }
    }

    @Override
    public void syncMetaData() throws IOException {
        checkOpen();
        logger.debug("Metadata sync requested (no-op for encrypted file system)");
    }

    @Override
    public void sync(Collection<String> names) throws IOException {
        checkOpen();
        logger.debug("Syncing encrypted files: " + names.size() + " files");

        for (String name : names) {
            Path filePath = indexDirectory.resolve(name);
            if (Files.exists(filePath)) {
                // force(true) flushes both content and metadata. Missing files are skipped, and a
                // sync failure is thrown so the commit fails instead of reporting success.
                try (FileChannel channel = FileChannel.open(filePath,
                        StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                    channel.force(true);
                } catch (IOException e) {
                    logger.debug("Warning: Could not sync file " + name + ": " + e.getMessage());
                    throw new IOException("Failed to sync file " + name, e);
                }
            }
        }
        logger.debug("File sync completed");
    }

    @Override
    public void close() throws IOException {
        if (!isOpen) return;

        logger.debug("Closing EncryptedFileSystemDirectory");

        synchronized (openFiles) {
            if (!openFiles.isEmpty()) {
                logger.debug("Warning: " + openFiles.size() + " files still open during close");
                openFiles.clear();
            }
        }

        synchronized (locks) {
            locks.clear();
        }

        isOpen = false;
        logger.debug("EncryptedFileSystemDirectory closed");
    }

    /**
     * Called at the start of every public operation except close() itself.
     */
    private void checkOpen() throws IOException {
        if (!isOpen) {
            logger.debug("Directory access attempted but directory is closed");
            throw new AlreadyClosedException("Directory is already closed");
        }
    }

    /**
     * Holds the entire file in memory. The IV is fixed when the output is created, and encryption
     * and the disk write both happen in close().
     */
    private class EncryptedIndexOutput extends IndexOutput {
        private final Path filePath;
        private final SecretKey key;
        private final ByteArrayOutputStream buffer;
        private final byte[] iv;
        private boolean closed = false;

        EncryptedIndexOutput(String name, Path filePath, SecretKey key, SecureRandom random) {
            super("EncryptedIndexOutput(" + name + ")", name);
            this.filePath = filePath;
            this.key = key;
            this.buffer = new ByteArrayOutputStream();
            this.iv = new byte[IV_LENGTH];
            // Drawn once per output, so the same output never writes with two different IVs.
            random.nextBytes(iv);

            logger.debug("EncryptedIndexOutput created for: " + name + " at " + filePath.toAbsolutePath());
        }

        @Override
        public void writeByte(byte b) throws IOException {
            checkNotClosed();
            buffer.write(b);
            // A size of 1 right after a write means this was the first byte, so this log line
            // appears once per file.
            if (buffer.size() == 1) { // First byte written
                logger.debug("First byte written to " + getName());
            }
        }

        @Override
        public void writeBytes(byte[] b, int offset, int length) throws IOException {
            checkNotClosed();
            buffer.write(b, offset, length);
        }

        @Override
        public long getFilePointer() {
            return buffer.size();
        }

        @Override
        public long getChecksum() throws IOException {
            CRC32 crc32 = new CRC32();
            byte[] data = buffer.toByteArray();
            crc32.update(data);
            return crc32.getValue();
        }

        @Override
        public void close() throws IOException {
            if (closed) return;

            try {
                byte[] plainData = buffer.toByteArray();
                logger.debug("Starting encryption process for " + getName());
                logger.debug("Buffer contains " + plainData.length + " bytes");
                logger.debug("File will be written to: " + filePath.toAbsolutePath());
                logger.debug("Parent directory exists: " + Files.exists(filePath.getParent()));

                Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH, iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
                // Returns the ciphertext with the 16-byte tag appended. N plaintext bytes become N
                // + 16.
                byte[] encryptedData = cipher.doFinal(plainData);

                logger.debug("Writing encrypted data to file: " + filePath.toAbsolutePath());

                // FileOutputStream truncates any existing file of that name before the IV and
                // ciphertext are written.
                try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                    fos.write(iv);
                    fos.write(encryptedData);
                    fos.flush();
                }

                logger.debug("File write completed. File exists: " + Files.exists(filePath));
                logger.debug("File size on disk: " + Files.size(filePath) + " bytes");

                logger.debug("Encrypted file written: " + getName() +
                        " (plain: " + plainData.length + " bytes, encrypted: " +
                        (iv.length + encryptedData.length) + " bytes)");

            } catch (Exception e) {
                logger.log("Error encrypting and writing file " + getName() + ": " + e.getMessage());
                throw new IOException("Failed to encrypt and write file " + getName(), e);
            } finally {
                closed = true;
                synchronized (openFiles) {
                    openFiles.remove(getName());
                }
                try {
                    buffer.close();
                } catch (IOException ignored) {}
            }
        }

        private void checkNotClosed() throws IOException {
            if (closed) {
                throw new IOException("IndexOutput is already closed");
            }
        }
    }

    /**
     * Keeps the decrypted plaintext in memory for the whole life of the input. The read position
     * is an int index into that array.
     */
    private class EncryptedIndexInput extends ChecksumIndexInput {
        private final byte[] decryptedData;
        private int position = 0;
        private boolean closed = false;
        private final CRC32 crc32 = new CRC32();

        /**
         * If the key is wrong or the bytes were changed, doFinal throws, and no input is created.
         */
        EncryptedIndexInput(String name, Path filePath, SecretKey key) throws Exception {
            super("EncryptedIndexInput(" + name + ")");

            byte[] fileData = Files.readAllBytes(filePath);
            logger.debug("Decrypting " + fileData.length + " bytes from " + name);

            // Check if file is too small to contain valid encrypted data
            if (fileData.length < IV_LENGTH + (TAG_LENGTH / 8)) {
                logger.debug("File too small for encryption data - " + name + ": " + fileData.length + " bytes");
                throw new IOException("File too small to contain valid encrypted data: " + name);
            }

            byte[] iv = Arrays.copyOfRange(fileData, 0, IV_LENGTH);
            // The tag is left on the end of this range, because GCM decryption expects it appended
            // to the ciphertext.
            byte[] encryptedData = Arrays.copyOfRange(fileData, IV_LENGTH, fileData.length);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            decryptedData = cipher.doFinal(encryptedData);

            logger.debug("Decrypted file: " + name + " (encrypted: " + fileData.length +
                    " bytes, plain: " + decryptedData.length + " bytes)");
        }

        @Override
        public byte readByte() throws IOException {
            checkNotClosed();
            if (position >= decryptedData.length) {
                throw new EOFException("Read past end of file");
            }
            byte b = decryptedData[position++];
            // update(int) uses only the low eight bits, so masking gives the same value as the
            // array form in readBytes.
            crc32.update(b & 0xFF);
            return b;
        }

        @Override
        public void readBytes(byte[] b, int offset, int len) throws IOException {
            checkNotClosed();
            // Checks the bounds before copying, so a read that would run past the end copies
            // nothing and leaves the position unchanged.
            if (position + len > decryptedData.length) {
                throw new EOFException("Read past end of file");
            }
            System.arraycopy(decryptedData, position, b, offset, len);
            crc32.update(b, offset, len);
            position += len;
        }

        @Override
        public long getChecksum() throws IOException {
            return crc32.getValue();
        }

        @Override
        public long getFilePointer() {
            return position;
        }

        @Override
        public void seek(long pos) throws IOException {
            checkNotClosed();
            // pos may equal the length, which puts the input at end of file, where the next read
            // throws EOFException.
            if (pos < 0 || pos > decryptedData.length) {
                throw new IOException("Invalid seek position: " + pos);
            }
            position = (int) pos;
        }

        @Override
        public long length() {
            return decryptedData.length;
        }

        @Override
        public IndexInput slice(String sliceDescription, long offset, long length) throws IOException {
            checkNotClosed();
            return new SlicedEncryptedIndexInput(sliceDescription, decryptedData,
                    (int) offset, (int) length);
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }

        private void checkNotClosed() throws IOException {
            if (closed) {
                throw new IOException("IndexInput is already closed");
            }
        }
    }

    /**
     * Reads a window of a shared plaintext array. Positions are relative to startOffset and
     * limited by length.
     */
    private static class SlicedEncryptedIndexInput extends ChecksumIndexInput {
        private final byte[] data;
        private final int startOffset;
        private final int length;
        private int position = 0;
        private boolean closed = false;
        private final CRC32 crc32 = new CRC32();

        SlicedEncryptedIndexInput(String description, byte[] data, int offset, int length) {
            super(description);
            this.data = data;
            this.startOffset = offset;
            this.length = length;
        }

        @Override
        public byte readByte() throws IOException {
            checkNotClosed();
            if (position >= length) {
                throw new EOFException("Read past end of slice");
            }
            // The absolute index is startOffset + position. With startOffset 100 and position 5,
            // this reads data[105].
            byte b = data[startOffset + position++];
            crc32.update(b & 0xFF);
            return b;
        }

        @Override
        public void readBytes(byte[] b, int offset, int len) throws IOException {
            checkNotClosed();
            // Checks against the slice length, not the array length, so a slice cannot be read
            // past its own end.
            if (position + len > length) {
                throw new EOFException("Read past end of slice");
            }
            System.arraycopy(data, startOffset + position, b, offset, len);
            crc32.update(b, offset, len);
            position += len;
        }

        @Override
        public long getChecksum() throws IOException {
            return crc32.getValue();
        }

        @Override
        public long getFilePointer() {
            return position;
        }

        @Override
        public void seek(long pos) throws IOException {
            checkNotClosed();
            if (pos < 0 || pos > length) {
                throw new IOException("Invalid seek position: " + pos);
            }
            position = (int) pos;
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public IndexInput slice(String sliceDescription, long offset, long length) throws IOException {
            checkNotClosed();
            // The new offset is relative to this slice. A slice at 100 with a sub-slice at 10
            // starts at data[110].
            return new SlicedEncryptedIndexInput(sliceDescription, data,
                    startOffset + (int) offset, (int) length);
        }

        @Override
        public void close() {
            closed = true;
        }

        private void checkNotClosed() throws IOException {
            if (closed) {
                throw new IOException("IndexInput slice is already closed");
            }
        }
    }

    /**
     * An in-memory lock whose only state is its name in the locks map and its released flag.
     */
    private class SimpleLock extends Lock {
        private final String name;
        private volatile boolean released = false;

        SimpleLock(String name) {
            this.name = name;
        }

        @Override
        public void close() throws IOException {
            // Closing twice is harmless. Removing the name lets a later obtainLock for it succeed.
            if (released) return;

            synchronized (locks) {
                locks.remove(name);
                released = true;
                logger.debug("Lock released: " + name);
            }
        }

        @Override
        public void ensureValid() throws IOException {
            if (released) {
                throw new IOException("Lock was already released: " + name);
            }
        }
    }
}
