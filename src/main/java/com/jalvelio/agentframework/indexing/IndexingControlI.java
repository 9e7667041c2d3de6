package com.jalvelio.agentframework.indexing;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import java.util.Map;

/**
 * Background selection indexing, offered over XML-RPC as "IndexingControl".
 */
public interface IndexingControlI {

    /** Starts indexing the backup set; false when an indexing is already running. */
    boolean startIndexing(BackupSetId backupSetId);

    /** Result of the last indexing: error code and message. */
    Map<String, Object> getResult();

    /**
     * Whether the last started indexing has finished.
     */
    boolean isDone();

    void interruptIndexing();

    /**
     * The running indexing's progress as text.
     */
    String getIndexingProgress();
}
