/*
 * Presents an old-index IndexDatabase as an OldItemSizeSource by forwarding each call directly, so
 * results and IndexException come from the database.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;

class Sqlite2OldItemSizeSource implements OldItemSizeSource
{
    /**
     * The same IndexDatabase type also backs Sqlite2OldIndexSource, so one database can serve both
     * the index listing and the size view.
     */
    private final IndexDatabase db;

    public Sqlite2OldItemSizeSource(IndexDatabase db)
    {
        this.db = db;
    }

    @Override
    public long getItemCount() throws IndexException
    {
        return db.getItemCount();
    }


    @Override
    public IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedEntries() throws IndexException
    {
        return db.getSortedItemSizeEntries();
    }


    @Override
    public IndexIterator<DirectoryItemSizeEntry<OldBackupItemId>> getSortedDirectoryEntries() throws IndexException
    {
        return db.getSortedDirectoryItemSizeEntries();
    }


    @Override
    public IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedEntries(OldBackupItemId directoryId) throws IndexException
    {
        // The directory is identified by an OldBackupItemId, not an OldBackupDirectoryId, and is
        // passed on unchanged to select that directory's entries.
        return db.getSortedItemSizeEntries(directoryId);
    }



}
