/*
 * Supplies the last backup's files to the size calculation as path-sorted iterators: all files,
 * one directory's files, or the directories, along with an item count.
 */
package com.jalvelio.agentframework.index.payloadsize;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupItemId;

/**
 * The files of the last backup, sorted by path, for the size calculation.
 */
public interface OldItemSizeSource {

    long getItemCount() throws IndexException;

    IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedEntries() throws IndexException;

    /**
     * Limits the iteration to the files of the given directory id.
     */
    IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedEntries(OldBackupItemId directoryId)
            throws IndexException;

    IndexIterator<DirectoryItemSizeEntry<OldBackupItemId>> getSortedDirectoryEntries() throws IndexException;
}
