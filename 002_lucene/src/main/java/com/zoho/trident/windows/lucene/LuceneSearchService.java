/*
 * Adapts JSON-RPC requests to a ZMailMultiAccountComponent that holds per-account search indexes.
 * The host first calls initialize(executor, remoteService) to supply the executor, and a client
 * then calls initialize(config) to build the component; the other requests need both. Each request
 * runs as a task on the executor and passes the zuid and accId through to the component.
 * Exceptions from component calls are logged and turned into a false or null result. Indexing
 * flattens Email objects into arrays of property/value pairs, and progress queries can switch an
 * account into incremental indexing.
 */
package com.zoho.trident.windows.lucene;

import com.zoho.ipc.common.contract.IRemoteService;
import com.zoho.ipc.common.contract.IServiceInitializer;
import com.zoho.ipc.common.executor.contract.IAsyncExecutor;
import com.zoho.ipc.common.logger.LogManager;
import com.zoho.ipc.common.logger.contract.ILogger;
import com.zoho.ipc.common.util.JsonUtil;
import com.zoho.trident.lucene.IndexBatchResponse;
import com.zoho.trident.lucene.ZMailIndexData;
import com.zoho.trident.lucene.ZMailLuceneComponent;
import com.zoho.trident.lucene.ZMailMultiAccountComponent;
import com.zoho.trident.lucene.ZMailProperty;
import com.zoho.trident.lucene.ZMailSearchResults;
import com.zoho.trident.lucene.query.ZMailSearchQuery;
import com.zoho.trident.windows.lucene.model.Email;
import com.zoho.trident.windows.lucene.model.LuceneConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class LuceneSearchService implements ILuceneSearchService, IServiceInitializer {
    /**
     * Application logger for this class; the component gets its own LuceneServiceLogger at
     * construction.
     */
    ILogger logger = LogManager.getInstance().getAppLogger();
    /**
     * Stays null until the host-side initialize runs, so no request can be scheduled before that
     * call.
     */
    private IAsyncExecutor executor;
    /**
     * Null until initialize(config) succeeds. Search and index requests check for null; the other
     * requests reach it inside their try blocks, where a null component ends in a logged error and
     * a false or null result.
     */
    private ZMailMultiAccountComponent service;

    /**
     * Keeps only the executor; the remote service argument is not stored.
     */
    public void initialize(IAsyncExecutor executor, IRemoteService remoteService) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Boolean> initialize(LuceneConfig config) {
        return executor.computeAsync(cancellationChecker -> {
            // A second call returns false and keeps the existing component, so the index path and
            // encryption settings are fixed after the first success.
            if(service != null) return false;
            if (config == null) {
                logger.error("LuceneConfig is null");
                return false;
            }
            try {
                // The flag is a Boolean, so a null value fails unboxing in getEncryptionKeyBytes,
                // and the catch below reports false.
                Boolean isEncryptionEnabled=config.isEncryptionEnabled;
                byte[] encBytes = getEncryptionKeyBytes(config.encryptionKey, isEncryptionEnabled);

                // With encryption off, encBytes is null and passed as is. The field is assigned
                // only after construction succeeds, so a failure leaves it null and a later call
                // can retry.
                service = new ZMailMultiAccountComponent(
                        config.indexPath,
                        new LuceneServiceLogger(),
                        isEncryptionEnabled,
                        encBytes
                );
                logger.info("LuceneSearchService initialized successfully");
                return true;
            } catch (Exception e) {
                logger.error("Failed to initialize LuceneSearchService", e);
                return false;
            }
        });
    }

    /**
     * Returns null when encryption is off, otherwise the Base64-decoded key. A missing key and a
     * malformed one both surface as IllegalArgumentException, which initialize catches; the
     * decoder's exception is not kept as the cause.
     */
    private byte[] getEncryptionKeyBytes(String encryptionKey, Boolean isEncryptionEnabled) {
        byte[] encBytes = null;
        if (isEncryptionEnabled) {
            if (encryptionKey == null || encryptionKey.isEmpty()) {
                throw new IllegalArgumentException("Encryption key cannot be null or empty when encryption is enabled");
            }

            try {
                encBytes = Base64.getDecoder().decode(encryptionKey);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid encryption key format.");
            }
        }
        return encBytes;
    }

    @Override
    public CompletableFuture<Boolean> commitIndexes(String zuid, String accId) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                service.commitAccount(zuid, accId);
            } catch (Exception ex) {
                logger.error("Failed to commit index", ex);
                return false;
            }
            return true;
        });
    }

    @Override
    public CompletableFuture<Map<String, String>> getIndexingProgress(String zuid, String accId) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                // The mode check runs before returning, so a poll reporting initialSyncCompleted
                // as true also moves the account to incremental mode. On failure the future
                // completes with null, not an empty map.
                Map<String, String> progress = service.getIndexingProgress(zuid, accId);
                changeIndexingModeIfRequired(progress, zuid, accId);

                return progress;
            } catch (Exception ex) {
                logger.error("Failed to get indexing progress", ex);
            }

            return null;
        });
    }

    /**
     * Reads the flag with Boolean.parseBoolean, so "true" in any letter case counts, while other
     * text or a null value (turned into "null" by String.valueOf) leaves the mode alone. Example:
     * {initialSyncCompleted=true} with a mode other than INCREMENTAL calls enableIncrementalMode;
     * a map without that key does nothing. Errors, including a null map, are logged and swallowed,
     * so the caller still returns the progress.
     */
    private void changeIndexingModeIfRequired(Map<String, String> progress, String zuid, String accId) {
        try {
            if (progress.containsKey("initialSyncCompleted")) {
                String initialFetchCompleted = progress.get("initialSyncCompleted");
                ZMailLuceneComponent.IndexingMode currentIndexingMode = service.getCurrentIndexingMode(zuid, accId);
                if (Boolean.parseBoolean(String.valueOf(initialFetchCompleted)) && currentIndexingMode != ZMailLuceneComponent.IndexingMode.INCREMENTAL) {
                    service.enableIncrementalMode(zuid, accId);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed while changing indexing mode", ex);
        }
    }

    @Override
    public CompletableFuture<ZMailSearchResults> searchAsync(String query) {
        return executor.computeAsync(cancellationChecker -> {
            if (service != null) {
                // The JSON text becomes the same query type that searchMailAsync receives, and the
                // query's own zuid and accId choose the account.
                var zmailQuery = JsonUtil.fromJsonString(query, ZMailSearchQuery.class);
                try {
                    return service.searchAccount(zmailQuery.getZuid(), zmailQuery.getAccId(), zmailQuery);
                } catch (Exception ex) {
                    logger.error("Failed to search", ex);
                }
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<IndexBatchResponse> indexAsync(Email[] emails, String lastChangeId) {
        return executor.computeAsync(cancellationChecker -> {

            // An empty batch completes with null without touching the component.
            if (emails.length == 0) {
                return null;
            }

            if (service != null) {
                try {
                    List<ZMailIndexData[]> list = new ArrayList<>();

                    // Each email becomes one array of property/value pairs; null fields are left
                    // out, so array lengths differ between emails.
                    for (var email : emails) {
                        var emailPropertyList = new ArrayList<ZMailIndexData>();
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.ZUID, email.zuid);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.ACC_ID, email.accId);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.MESSAGE_ID, email.id);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.FOLDER_ID, email.fId);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.SIZE, email.size);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.SUBJECT, email.subject);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.SENDER_NAME, email.senderName);
                        // Sender, to and cc values are each stored under a plain and a _FULL
                        // property, while bcc is stored once.
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.FROM_ADDRESS, email.from);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.FROM_ADDRESS_FULL, email.from);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.TO_ADDRESS, email.to);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.TO_ADDRESS_FULL, email.to);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.CC, email.cc);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.CC_FULL, email.cc);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.BCC, email.bcc);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.TIME, email.rTime);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.PRIORITY, email.priority);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.HAS_ATTACHMENTS, email.hasAttachments);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.FLAG, email.flag);
                        // Derived rather than copied: a commentCount of 3 gives true and 0 gives
                        // false, and since the result is never null this property is always
                        // present.
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.HAS_COMMENTS, email.commentCount > 0);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.IS_PERMALINK_CREATED, email.isPermalinkCreated);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.FORWARDED, email.forwarded);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.REPLIED, email.replied);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.HAS_INLINE_ATTACHMENTS, email.hasInlineAttachments);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.BLOCK_QUOTE, email.blockQuote);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.CONTENT, email.content);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.ORIGINAL_SENDER, email.sentBy);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.LABEL_IDS, email.labelIds);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.HAS_REMINDER, email.hasReminder);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.REMINDER_TYPE, email.reminderType);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.IS_SPAM_OR_TRASH, email.isSpamOrTrash);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.ATTACHMENT_NAME,email.attachmentNames);
                        AddValidIndexProperty(emailPropertyList, ZMailProperty.ATTACHMENT_TYPE,email.attachmentTypes);

                        list.add(emailPropertyList.toArray(ZMailIndexData[]::new));
                    }

                    // The whole batch is indexed under the first email's zuid and accId, so a
                    // batch must hold one account. These values are read before the array is
                    // cleared below.
                    var zuid = emails[0].zuid;
                    var accId = emails[0].accId;
                    // Drop references to the incoming emails so their memory can be reclaimed before indexing
                    Arrays.fill(emails, null);
                    // Only a request to the JVM. The caller's array has already been emptied, so
                    // it cannot be reused after this call.
                    System.gc();

                    // lastChangeId goes to the component unchanged with the batch; any exception
                    // makes the result null.
                    return service.indexMailBatch(zuid, accId, lastChangeId, list);
                } catch (Exception ex) {
                    logger.error("Failed to index", ex);
                }
            } else {
                logger.warn("Service not found");
            }

            return null;

        });
    }

    /**
     * Skips null values so no property is indexed without a value; a boxed primitive is never null
     * and is always added.
     */
    private void AddValidIndexProperty(List<ZMailIndexData> list, ZMailProperty property, Object value) {
        if (value != null) {
            list.add(new ZMailIndexData(property, value));
        }
    }

    @Override
    public CompletableFuture<Boolean> deleteData(String zuid, String accId, String[] messageIds) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                // List.of throws on a null array or a null id, which lands in the catch and yields
                // false before any deletion is attempted.
                service.deleteDocuments(zuid, accId, List.of(messageIds));
            } catch (Exception ex) {
                logger.error("Failed to commit index", ex);
                return false;
            }
            return true;
        });
    }

    @Override
    public CompletableFuture<ZMailSearchResults> searchMailAsync(ZMailSearchQuery query) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                // There is no null check on the component here; a missing component ends in the
                // catch and a null result.
                return service.searchAccount(query.getZuid(), query.getAccId(), query);
            } catch (Exception ex) {
                logger.error("Failed to search", ex);
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteUserData(String zuid) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                service.deleteUser(zuid);
            } catch (Exception ex) {
                logger.error("Failed to delete user data", ex);
                return false;
            }
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteAccountData(String zuid, String accId) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                service.deleteAccount(zuid, accId);
            } catch (Exception ex) {
                logger.error("Failed to delete account data", ex);
                return false;
            }
            return true;
        });
    }

    @Override
    public CompletableFuture<Map<String, String>> getLiveIndexingProgress(String zuid, String accId) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                // Same flow as getIndexingProgress but with live progress, so either poll can
                // trigger the switch to incremental mode.
                Map<String, String> progress = service.getLiveIndexingProgress(zuid, accId);
                changeIndexingModeIfRequired(progress, zuid, accId);
                return progress;
            } catch (Exception ex) {
                logger.error("Failed to get live indexing progress", ex);
            }

            return null;
        });
    }

    @Override
    public CompletableFuture<Boolean> updateInitialSyncStatus(String zuid, String accId, Boolean status) {
        return executor.computeAsync(cancellationChecker -> {
            try {
                // The flag is stored, then committed, then incremental mode is enabled. If a step
                // throws, later steps are skipped and false is returned, so the flag may be stored
                // without a commit. Incremental mode is enabled whatever the status value.
                service.setInitialSyncCompleted(zuid, accId, status);
                service.commitAccount(zuid, accId);
                service.enableIncrementalMode(zuid, accId);
                return true;
            } catch (Exception ex) {
                logger.error("Failed to set initial sync completed", ex);
                return false;
            }
        });
    }
}
