package com.jalvelio.agentframework.index;

/**
 * The selection of the running backup, read in name order for the comparison with the old index.
 */
public interface SelectionIndexSource {

    IndexIterator<DirectoryIndexEntry<SelectedDirectoryId>> getSortedDirectoryEntries() throws IndexException;

    IndexIterator<FileIndexEntry<SelectedItemId>> getSortedFileEntries(SelectedDirectoryId dirId)
            throws IndexException;

    /** Number of the active backup set in the new index. */
    int getActiveBackupSetIndex();

    /** Maps backup set numbers of the old index to those of the new one. */
    int[] getBackupSetMap();
}
