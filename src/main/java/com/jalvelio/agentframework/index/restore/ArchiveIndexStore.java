package com.jalvelio.agentframework.index.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.logging.Logger;

import java.io.IOException;
import java.util.Iterator;

/**
 * Index store that also keeps the indexes downloaded for restore.
 */
public interface ArchiveIndexStore extends IndexStore {

    /** Stores the downloaded index of the date; returns the name of the created index. */
    String createIndex(long date, BackupSetId[] backupSets, BackupSetId activeBackupSet,
            Iterator<IndexRowEntryI> entries, Logger logger) throws InterruptedException, IOException, IndexException;
}
