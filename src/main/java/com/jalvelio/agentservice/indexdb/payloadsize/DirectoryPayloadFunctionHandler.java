/*
 * Drives a directory-by-directory comparison for the payload size calculation. It is itself the
 * handler for a comparison of old and new directory entries. For each directory it fetches that
 * directory's sorted entries from the old and new sources and runs a nested TableComparer over
 * them with the wrapped file-level handler. A directory present on only one side still has its
 * entries fed to the handler, paired against an empty iterator. Each callback creates its own
 * comparer, so no comparison state carries over between directories.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.EmptyIndexIterator;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeSource;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;
import com.jalvelio.agentservice.indexdb.IndexComparisonHandler;
import com.jalvelio.agentservice.indexdb.TableComparer;

import java.io.IOException;

/**
 * Walks the old and new directory entries and, for each directory, compares the entries it
 * contains, invoking the function handler for those non-directory entries.
 */
class DirectoryPayloadFunctionHandler implements
    IndexComparisonHandler<DirectoryItemSizeEntry<OldBackupItemId>, DirectoryItemSizeEntry<SelectedItemId>> {
    private final OldItemSizeSource oldDb;
    private final NewItemSizeSource newDb;
    /**
     * Receives every entry produced by the nested comparisons; in the calculator this is a
     * ProgressHandler wrapping the payload size functions.
     */
    private final IndexComparisonHandler<OldItemSizeEntry<OldBackupItemId>, NewItemSizeEntry<SelectedItemId>> handler;

    public DirectoryPayloadFunctionHandler(
        OldItemSizeSource oldDb,
        NewItemSizeSource newDb,
        IndexComparisonHandler<OldItemSizeEntry<OldBackupItemId>, NewItemSizeEntry<SelectedItemId>> handler
    ) {
        this.oldDb = oldDb;
        this.newDb = newDb;
        this.handler = handler;
    }

    @Override
    public void onNew(DirectoryItemSizeEntry<SelectedItemId> entry) throws
        IOException, IndexException, BackupException, InterruptedException {
        // If the old directory entry does not exist, we must take every file in the sub directories.
        IndexIterator<NewItemSizeEntry<SelectedItemId>> newEntries = newDb.getSortedEntries(entry.getId());
        TableComparer comparer = new TableComparer();
        comparer.compare(EmptyIndexIterator.empty(), newEntries, handler);
    }

    @Override
    public void onCommon(DirectoryItemSizeEntry<OldBackupItemId> oldEntry, DirectoryItemSizeEntry<SelectedItemId> newEntry)
        throws IOException, IndexException, BackupException, InterruptedException {
        // Each side is looked up with its own entry's id, since old and new ids are different
        // types.
        IndexIterator<OldItemSizeEntry<OldBackupItemId>> oldEntries = oldDb.getSortedEntries(oldEntry.getId());
        IndexIterator<NewItemSizeEntry<SelectedItemId>> newEntries = newDb.getSortedEntries(newEntry.getId());
        TableComparer comparer = new TableComparer();
        comparer.compare(oldEntries, newEntries, handler);
    }

    @Override
    public void onOld(DirectoryItemSizeEntry<OldBackupItemId> entry) throws
        IOException, IndexException, BackupException, InterruptedException {
        IndexIterator<OldItemSizeEntry<OldBackupItemId>> oldEntries = oldDb.getSortedEntries(entry.getId());
        TableComparer comparer = new TableComparer();
        // The empty new side mirrors onNew: a directory that exists only in the old index still
        // hands each of its entries to the handler, one side only.
        comparer.compare(oldEntries, EmptyIndexIterator.empty(), handler);
    }
}
