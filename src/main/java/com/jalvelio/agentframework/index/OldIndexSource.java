package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

/**
 * The index of the last backup, read in name order for the comparison with the new selection.
 */
public interface OldIndexSource {

    IndexIterator<DirectoryIndexEntry<OldBackupDirectoryId>> getSortedDirectoryEntries() throws IndexException;

    IndexIterator<FileIndexEntry<OldBackupItemId>> getSortedFileEntries(OldBackupDirectoryId dirId)
            throws IndexException;

    IndexIterator<OldBackupItemId> getFileEntryIds(OldBackupDirectoryId dirId) throws IndexException;

    IndexRowEntryI getDirEntry(OldBackupDirectoryId dirId, String dirName) throws IndexException;

    IndexRowEntryI getFileEntry(OldBackupItemId fileId, String dirName) throws IndexException;
}
