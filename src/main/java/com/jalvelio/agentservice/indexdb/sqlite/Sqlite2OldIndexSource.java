/*
 * Presents an IndexDatabase as an OldIndexSource, the read side of a previous backup's index.
 * Directory and file listings pass the typed ids through unchanged, while the two single-entry
 * lookups unwrap the id to its raw value and pair it with a path before querying the database.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

class Sqlite2OldIndexSource implements OldIndexSource
{
    private final IndexDatabase db;

    public Sqlite2OldIndexSource(IndexDatabase db)
    {
        this.db = db;
    }

    @Override
    public IndexIterator<DirectoryIndexEntry<OldBackupDirectoryId>> getSortedDirectoryEntries() throws IndexException
    {
        return db.getSortedDirectoryEntries();
    }

    @Override
    public IndexRowEntryI getDirEntry(OldBackupDirectoryId dirId, String parentDirPath) throws IndexException
    {
        // The database lookup takes the raw id plus the parent directory path; a null dirId throws
        // here before the database is reached.
        return db.getOldDirEntry(dirId.getId(), parentDirPath);
    }

    @Override
    public IndexIterator<FileIndexEntry<OldBackupItemId>> getSortedFileEntries(OldBackupDirectoryId dirId)
            throws IndexException
    {
        return db.getSortedFileEntries(dirId);
    }

    @Override
    public IndexIterator<OldBackupItemId> getFileEntryIds(OldBackupDirectoryId dirId) throws IndexException
    {
        return db.getFileEntryIds(dirId);
    }

    @Override
    public IndexRowEntryI getFileEntry(OldBackupItemId itemId, String dirPath) throws IndexException
    {
        // Follows the same pattern as getDirEntry, but with the path of the directory that holds
        // the file.
        return db.getOldFileEntry(itemId.getId(), dirPath);
    }


}
