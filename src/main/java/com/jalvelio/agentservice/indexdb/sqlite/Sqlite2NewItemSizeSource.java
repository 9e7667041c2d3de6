/*
 * Exposes a Sqlite2SelectionView as a NewItemSizeSource by forwarding every call straight to the
 * view, so counts, entry order and any IndexException all come from the view.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeSource;

class Sqlite2NewItemSizeSource implements NewItemSizeSource
{
    /**
     * Set once and never replaced; the constructor stores it without a null check, so a null view
     * fails only on the first call.
     */
    private final Sqlite2SelectionView db;

    public Sqlite2NewItemSizeSource(Sqlite2SelectionView db)
    {
        this.db = db;
    }

    @Override
    public long getItemCount() throws IndexException
    {
        return db.getItemCount();
    }


    @Override
    public IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedEntries() throws IndexException
    {
        return db.getSortedItemSizeEntries();
    }

    @Override
    public IndexIterator<DirectoryItemSizeEntry<SelectedItemId>> getSortedDirectoryEntries() throws IndexException
    {
        return db.getSortedDirectoryItemSizeEntries();
    }

    @Override
    public IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedEntries(SelectedItemId directoryId) throws IndexException
    {
        // The no-argument form covers all items, while this overload narrows the listing to the
        // one directory id it is given.
        return db.getSortedItemSizeEntries(directoryId);
    }


}
