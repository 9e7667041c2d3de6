package com.jalvelio.agentframework.index.cnp;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

/**
 * Handles the differences between the last backup and the current selection; each call answers the entry
 * for the new index.
 */
public interface ResourceDiffHandler {

    Result<IndexRowEntryI, SkipReason> inline(String indexPath, long lastModified, MetaData meta, ExtraData extra)
            throws InterruptedException;

    Result<IndexRowEntryI, SkipReason> directoryAdded(String path, long lastModified, MetaData meta, ExtraData extra)
            throws InterruptedException, BackupException;

    Result<IndexRowEntryI, SkipReason> fileAdded(String path, long size, long lastModified, MetaData meta,
            ExtraData extra) throws InterruptedException, BackupException;

    Result<IndexRowEntryI, SkipReason> fileChanged(IndexRowEntryI oldEntry, long size, long lastModified,
            MetaData meta, ExtraData extra) throws InterruptedException, BackupException;

    /** Value true when the directory is removed from the index, otherwise the entry to keep. */
    Result<Boolean, IndexRowEntryI> directoryRemoved(IndexRowEntryI oldEntry) throws InterruptedException;

    /** Value true when the file is removed from the index, otherwise the entry to keep. */
    Result<Boolean, IndexRowEntryI> fileRemoved(IndexRowEntryI oldEntry) throws InterruptedException;

    IndexRowEntryI directoryResting(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra)
            throws InterruptedException;

    IndexRowEntryI fileResting(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra)
            throws InterruptedException, BackupException;
}
