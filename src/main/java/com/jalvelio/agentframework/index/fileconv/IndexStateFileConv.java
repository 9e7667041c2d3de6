package com.jalvelio.agentframework.index.fileconv;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.IndexStateNonRestoreShared;

import java.util.Iterator;

/**
 * Conversion of index files into the index model.
 */
public interface IndexStateFileConv extends IndexStateNonRestoreShared {

    /**
     * Replaces the model's content with the entries; returns the name of the written model.
     */
    String migrateIndexFile(BackupSetId[] backupSets, BackupSetId activeBackupSet, Iterator<IndexRowEntryI> entries,
            Long date) throws InterruptedException, IndexException;
}
