package com.jalvelio.agentframework.index.payloadsize;

import com.jalvelio.agentframework.index.IndexEntry;
import com.jalvelio.agentframework.index.shared.BackupSetKey;

/**
 * A file of the last backup in the size calculation.
 */
public interface OldItemSizeEntry<TId> extends IndexEntry {

    TId getId();

    long getSize();

    long getLastModified();

    BackupSetKey getBackupSetKey();
}
