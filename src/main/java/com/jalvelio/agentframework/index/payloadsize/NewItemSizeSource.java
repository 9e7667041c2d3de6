package com.jalvelio.agentframework.index.payloadsize;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.SelectedItemId;

/**
 * The selected files of the running backup, sorted by path, for the size calculation.
 */
public interface NewItemSizeSource {

    long getItemCount() throws IndexException;

    IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedEntries() throws IndexException;

    IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedEntries(SelectedItemId directoryId) throws IndexException;

    IndexIterator<DirectoryItemSizeEntry<SelectedItemId>> getSortedDirectoryEntries() throws IndexException;
}
