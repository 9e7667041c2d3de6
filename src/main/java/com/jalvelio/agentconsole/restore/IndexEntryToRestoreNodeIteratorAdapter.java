/*
 * Converts index entries into restore tree items lazily, one per next call. hasNext and remove
 * pass straight through to the wrapped iterator.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;

import java.util.Iterator;

class IndexEntryToRestoreNodeIteratorAdapter implements Iterator<RestoreNodeItem> {
    private final Iterator<IndexEntry> iterator;

    IndexEntryToRestoreNodeIteratorAdapter(final Iterator<IndexEntry> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public RestoreNodeItem next() {
        final IndexEntry indexEntry = iterator.next();
        // Each entry's id becomes a DirectoryId and its path is kept unchanged; a new item is
        // built on every call and nothing is cached.
        return new RestoreNodeItem(DirectoryId.of(indexEntry.getId()), indexEntry.getPath());
    }

    @Override
    public void remove() {
        iterator.remove();
    }
}
