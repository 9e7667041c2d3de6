/*
 * Merges an old index's directory table with a newly selected one, deciding per directory whether
 * it is new, shared or only in the old index, and writing the resulting directory and file rows to
 * the destination index context. Each old row read from the old source first has its backup-set
 * key translated, then the active set's key is included in or excluded from it. New directories
 * report their files to the callback, and shared directories hand their files to a handler built
 * by the factory. Old-only directories walk their file ids and keep, rest or remove each one,
 * writing old rows back when a removal fails.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.SelectedDirectoryId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.SelectionIndexSource;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffIndexContext;
import com.jalvelio.util.file.nativefs.SymLink;

import java.io.IOException;

import org.apache.log4j.Logger;

public class DirectoryTableComparisonHandler
    implements
      IndexComparisonHandler<DirectoryIndexEntry<OldBackupDirectoryId>, DirectoryIndexEntry<SelectedDirectoryId>> {

  private static final Logger log = Logger.getLogger(DirectoryTableComparisonHandler.class);

  private final OldIndexSource oldDb;
  private final SelectionIndexSource newDb;
  private final ResourceDiffHandler callback;
  private final IndexingEventDispatcher indexingEventDispatcher;
  /**
   * Every old row fetched goes through this translator, via fixBackupSetKey, before any key
   * arithmetic is done on it.
   */
  private final BackupSetTranslator backupSetTranslator;
  /**
   * Key of the set being run: included in rows that stay selected, excluded from rows only the old
   * index holds.
   */
  private final BackupSetKey activeBackupSetKey;
  private final DiffIndexContext indexTarget;
  private final FileTableComparisonHandlerFactory fileTableComparisonHandlerFactory;

  public DirectoryTableComparisonHandler(OldIndexSource oldDb, SelectionIndexSource newDb,
      ResourceDiffHandler callback, IndexingEventDispatcher indexingEventDispatcher,
      BackupSetTranslator backupSetTranslator, BackupSetKey activeBackupSetKey,
      DiffIndexContext indexTarget,
      FileTableComparisonHandlerFactory fileTableComparisonHandlerFactory) {
    this.oldDb = oldDb;
    this.newDb = newDb;
    this.callback = callback;
    this.indexingEventDispatcher = indexingEventDispatcher;
    this.backupSetTranslator = backupSetTranslator;
    this.activeBackupSetKey = activeBackupSetKey;
    this.indexTarget = indexTarget;
    this.fileTableComparisonHandlerFactory = fileTableComparisonHandlerFactory;
  }

  /**
   * The row is updated in place, so callers keep working with the same object.
   */
  private void fixBackupSetKey(IndexRowEntryI entry) {
    entry.setBackupSetKey(backupSetTranslator.translate(entry.getBackupSetKey()));
  }

  /**
   * A null lookup result is passed back untranslated; every caller logs it and skips the
   * directory.
   */
  private IndexRowEntryI getOldDirectoryIndexEntry(
      DirectoryIndexEntry<OldBackupDirectoryId> oldIndexEntry, String oldName)
      throws IndexException {
    IndexRowEntryI entry = oldDb.getDirEntry(oldIndexEntry.getId(), oldName);
    if (entry != null)
      fixBackupSetKey(entry);
    return entry;
  }

  /**
   * File rows are found by item id together with the parent directory's stored name.
   */
  private IndexRowEntryI getOldFileIndexEntry(
      DirectoryIndexEntry<OldBackupDirectoryId> oldDirectoryEntry, OldBackupItemId fileId)
      throws IndexException {
    IndexRowEntryI entry = oldDb.getFileEntry(fileId, oldDirectoryEntry.getName());
    if (entry != null)
      fixBackupSetKey(entry);
    return entry;
  }

  /**
   * A new directory belongs only to the active set, so its key is replaced rather than merged. A
   * callback error yields the Bad sentinel, which callers test before writing any children.
   */
  private NewBackupDirectoryId addNewNode(DirectoryIndexEntry<SelectedDirectoryId> directoryEntry)
      throws BackupException, InterruptedException, IndexException, IOException {
    String fileName = PathUtils.decodeString(directoryEntry.getName());
    Result<IndexRowEntryI, SkipReason> result = callback.directoryAdded(fileName,
        directoryEntry.getLastModified(), directoryEntry.getMeta(), directoryEntry.getExtra());
    if (result.isError()) {
      return NewBackupDirectoryId.Bad;
    }
    IndexRowEntryI newEntry = result.getValue();
    newEntry.setBackupSetKey(activeBackupSetKey);
    // Add to the destination index.
    return indexTarget.addDirEntry(newEntry);
  }

  private void onNewItem(NewBackupDirectoryId directoryId, DirectoryIndexEntry directory,
      FileIndexEntry<SelectedItemId> file) throws IOException, BackupException, IndexException,
      InterruptedException {
    // The full path is the directory name and the file name concatenated, then decoded as one
    // string.
    String absoluteFileName = PathUtils.decodeString(directory.getName() + file.getName());
    MetaData meta = file.getMeta();
    ExtraData extra = file.getExtra();
    Result<IndexRowEntryI, SkipReason> result;

    // Symlinks go through inline instead of fileAdded, so no size is passed for them.
    if (SymLink.isSymLink(meta))
      result = callback.inline(absoluteFileName, file.getLastModified(), meta, extra);
    else
      result = callback.fileAdded(absoluteFileName, file.getSize(), file.getLastModified(), meta,
          extra);

    // Rows the callback rejects are left out of the destination index without a log entry.
    if (!result.isError()) {
      IndexRowEntryI value = result.getValue();
      value.setBackupSetKey(activeBackupSetKey);
      indexTarget.addFileEntry(value, directoryId);
    }
  }

  /**
   * The old row is mutated to include the active set, and the new side's meta and extra are passed
   * on so the rested row carries current attributes.
   */
  private NewBackupDirectoryId addCommonNode(IndexRowEntryI oldEntry, MetaData meta,
      ExtraData extra) throws IOException, IndexException, InterruptedException {
    oldEntry.setBackupSetKey(oldEntry.getBackupSetKey().include(activeBackupSetKey));
    IndexRowEntryI restedDir = callback.directoryResting(oldEntry, meta, extra);
    return indexTarget.addDirEntry(restedDir);
  }

  /**
   * Unlike addCommonNode, the key is left as the caller set it and the stored meta and extra are
   * reused.
   */
  private NewBackupDirectoryId addOldNode(IndexRowEntryI oldEntry) throws IOException,
      IndexException, InterruptedException {
    IndexRowEntryI restedDir =
        callback.directoryResting(oldEntry, oldEntry.getMeta(), oldEntry.getExtra());
    return indexTarget.addDirEntry(restedDir);
  }

  /**
   * Writes one kept old file and returns the parent directory id to pass into the next call, so
   * the parent is written at most once. includeKey is true when the file should stay in the active
   * set as well.
   */
  private NewBackupDirectoryId addOldItem(IndexRowEntryI dirEntry,
      NewBackupDirectoryId newDirId, IndexRowEntryI entry, boolean includeKey)
      throws BackupException, InterruptedException, IndexException, IOException {
    // A null id means the parent has not been written yet; it is written now, with the active key,
    // since it holds a kept file.
    if (newDirId == null) {
      dirEntry.setBackupSetKey(dirEntry.getBackupSetKey().include(activeBackupSetKey));
      newDirId = addOldNode(dirEntry);
    }
    // Once Bad, every later call for this directory returns at once and its remaining files are
    // not written.
    if (newDirId == NewBackupDirectoryId.Bad)
      return newDirId;
    if (includeKey)
      entry.setBackupSetKey(entry.getBackupSetKey().include(activeBackupSetKey));
    // Symlinks are re-inlined from the stored name and date; the new row takes the old entry's
    // key, and a callback error drops the file.
    if (SymLink.isSymLink(entry.getMeta())) {
      Result<IndexRowEntryI, SkipReason> result =
          callback.inline(entry.getName(), entry.getDate(), entry.getMeta(), entry.getExtra());
      if (!result.isError()) {
        IndexRowEntryI value = result.getValue();
        value.setBackupSetKey(entry.getBackupSetKey());
        indexTarget.addFileEntry(value, newDirId);
      }
    } else {
      IndexRowEntryI indexRowEntryI =
          callback.fileResting(entry, entry.getMeta(), entry.getExtra());
      indexTarget.addFileEntry(indexRowEntryI, newDirId);
    }
    return newDirId;
  }


  @Override
  public void onNew(DirectoryIndexEntry<SelectedDirectoryId> directoryEntry) throws IOException,
      IndexException, BackupException, InterruptedException {
    NewBackupDirectoryId directoryId = addNewNode(directoryEntry);
    // A directory the callback rejects is logged and none of its files are reported.
    if (directoryId == NewBackupDirectoryId.Bad) {
      log.warn("Failed to add new directory entry: "
          + PathUtils.decodeString(directoryEntry.getName()));
      return;
    }

    // Repeat for each new file
    IndexIterator<FileIndexEntry<SelectedItemId>> dit =
        newDb.getSortedFileEntries(directoryEntry.getId());

    try {
      while (dit.hasNext()) {
        // Thread.interrupted clears the flag, so the interrupt is turned into an exception here
        // rather than lost.
        if (Thread.interrupted())
          throw new InterruptedException("Comparison interrupted.");

        onNewItem(directoryId, directoryEntry, dit.next());
      }
    } finally {
      // Close errors are only logged so they don't replace an exception from the loop.
      try {
        dit.close();
      } catch (Exception e) {
        log.error("Error closing index iterator", e);
      }
    }
  }

  @Override
  public void onCommon(DirectoryIndexEntry<OldBackupDirectoryId> oldIndexEntry,
      DirectoryIndexEntry<SelectedDirectoryId> newIndexEntry) throws IOException, IndexException,
      BackupException, InterruptedException {
    String oldName = oldIndexEntry.getName();
    IndexRowEntryI oldEntry = getOldDirectoryIndexEntry(oldIndexEntry, oldName);

    NewBackupDirectoryId directoryId;
    // With no old row to compare against, the directory is handled as new, though its files are
    // still compared with the old side below.
    if (oldEntry == null) {
      log.warn("Old directory entry with id '" + oldIndexEntry.getId().getId()
          + "' and path '" + PathUtils.decodeString(oldIndexEntry.getName())
          + "' not found in index.");
      directoryId = addNewNode(newIndexEntry);
      if (directoryId == NewBackupDirectoryId.Bad) {
        log.warn("Failed to add new directory entry: " + oldName);
        return;
      }
    } else {
      directoryId = addCommonNode(oldEntry, newIndexEntry.getMeta(), newIndexEntry.getExtra());
      if (directoryId == NewBackupDirectoryId.Bad) {
        log.warn("Failed to add common directory entry: " + oldName);
        return;
      }
    }

    IndexIterator<FileIndexEntry<OldBackupItemId>> oldFileEntries =
        oldDb.getSortedFileEntries(oldIndexEntry.getId());
    IndexIterator<FileIndexEntry<SelectedItemId>> newFileEntries =
        newDb.getSortedFileEntries(newIndexEntry.getId());

    TableComparer comparer = new TableComparer();

    // The file handler is bound to the new directory id, so added or kept files are written under
    // it.
    FileTableComparisonHandler fileComp = fileTableComparisonHandlerFactory.createFileHandler(directoryId, oldName);

    comparer.compare(oldFileEntries, newFileEntries, fileComp);
  }

  @Override
  public void onOld(DirectoryIndexEntry<OldBackupDirectoryId> indexEntry) throws IOException,
      IndexException, BackupException, InterruptedException {
    // A listener veto keeps the directory as if unchanged, with the active set included, while its
    // files are still checked one by one.
    if (!mayRemoveNode(indexEntry)) {
      // Treat as un-changed / in-common
      IndexRowEntryI dirEntry = getOldDirectoryIndexEntry(indexEntry,
          PathUtils.decodeString(indexEntry.getName()));
      if (dirEntry == null) {
        log.warn("Old directory entry with id '" + indexEntry.getId().getId()
            + "' and path '" + PathUtils.decodeString(indexEntry.getName())
            + "' not found in index.");
        return;
      }
      NewBackupDirectoryId newDirId = addCommonNode(dirEntry, dirEntry.getMeta(),
          dirEntry.getExtra());
      if (newDirId == NewBackupDirectoryId.Bad)
        return;
      removeEntriesFromDirectory(indexEntry, dirEntry, newDirId);
      return;
    }

    IndexRowEntryI dirEntry = getOldDirectoryIndexEntry(indexEntry,
        PathUtils.decodeString(indexEntry.getName()));
    if (dirEntry == null) {
      log.warn("Old directory entry with id '" + indexEntry.getId().getId()
          + "' and path '" + PathUtils.decodeString(indexEntry.getName())
          + "' not found in index.");
      return;
    }

    // The active set no longer selects this directory; what remains decides between keeping and
    // removing it.
    dirEntry.setBackupSetKey(dirEntry.getBackupSetKey().exclude(activeBackupSetKey));

    if (!dirEntry.getBackupSetKey().isEmpty()) {
      // Other backup sets still need this. Add it to the new index.
      NewBackupDirectoryId newDirId = addOldNode(dirEntry);
      if (newDirId == NewBackupDirectoryId.Bad)
        return;
      removeEntriesFromDirectory(indexEntry, dirEntry, newDirId);
      return;
    }

    // The directory id starts null, so the directory is only written if a file has to be kept. For
    // example, if both of two files are removed the id stays null and the directory removal is
    // reported; if one file is kept, the directory is written and not removed.
    if (removeEntriesFromDirectory(indexEntry, dirEntry, null)) {
      Result<Boolean, IndexRowEntryI> result = callback.directoryRemoved(dirEntry);
      if (!result.isError())
        return;
      // Bad: add the old directory to the new index
      dirEntry.setBackupSetKey(dirEntry.getBackupSetKey().include(activeBackupSetKey));
      addOldNode(dirEntry);
    }
  }

  /**
   * Walks the old directory's file ids, threading the directory id through each onOldItem call.
   * Returns true when no file caused the directory to be written (null) or writing it failed
   * (Bad). A null id is allowed, a Bad one is rejected.
   */
  boolean removeEntriesFromDirectory(DirectoryIndexEntry<OldBackupDirectoryId> oldDirectoryEntry,
      IndexRowEntryI dirEntry, NewBackupDirectoryId newDirId) throws InterruptedException,
      IndexException, BackupException, IOException {
    if (newDirId == NewBackupDirectoryId.Bad)
      throw new IllegalArgumentException("newDirId is Bad");

    IndexIterator<OldBackupItemId> dit = null;
    try {
      dit = oldDb.getFileEntryIds(oldDirectoryEntry.getId());

      while (dit.hasNext()) {
        // The interrupt is checked before each file, so a long directory can be stopped between
        // files.
        if (Thread.interrupted())
          throw new InterruptedException("Comparison interrupted.");

        OldBackupItemId fileId = dit.next();
        newDirId = onOldItem(oldDirectoryEntry, dirEntry, newDirId, fileId);
      }
    } finally {
      // Close errors are only logged so they don't replace an exception from the loop.
      if (dit != null) {
        try {
          dit.close();
        } catch (Exception e) {
          log.error("Error closing index iterator", e);
        }
      }
    }

    return newDirId == null || newDirId == NewBackupDirectoryId.Bad;
  }

  /**
   * Decides one old file's fate and returns the possibly newly written parent id. The active key
   * is excluded first; a listener veto or a failed removal keeps the file with the active key
   * restored, and a key still holding other sets keeps it without the active key.
   */
  NewBackupDirectoryId onOldItem(DirectoryIndexEntry<OldBackupDirectoryId> oldDirectoryEntry, IndexRowEntryI dirEntry, NewBackupDirectoryId newDirId, OldBackupItemId fileId) throws InterruptedException, IndexException, BackupException, IOException {
    IndexRowEntryI entry = getOldFileIndexEntry(oldDirectoryEntry, fileId);
    // A missing row is logged and the id is returned unchanged, so the directory is not written on
    // its behalf.
    if (entry == null) {
      log.warn("Old file entry with id '" + fileId.getId() + "' and parent '"
          + PathUtils.decodeString(oldDirectoryEntry.getName()) + "' not found in index.");
      return newDirId;
    }
    entry.setBackupSetKey(entry.getBackupSetKey().exclude(activeBackupSetKey));
    if (!mayRemoveItem(entry)) {
      newDirId = addOldItem(dirEntry, newDirId, entry, true);
      return newDirId;
    }

    if (!entry.getBackupSetKey().isEmpty()) {
      // Other backup sets still need this. Add it to the new index.
      newDirId = addOldItem(dirEntry, newDirId, entry, false);
      return newDirId;
    }

    // Only a file that no set still holds reaches the removal callback.
    Result<Boolean, IndexRowEntryI> result = callback.fileRemoved(entry);
    if (!result.isError()) {
      // Removed successfully
      return newDirId;
    } else {
      // Bad: add the old file to the new index
      return addOldItem(dirEntry, newDirId, entry, true);
    }
  }

  /**
   * Removal is allowed when no listeners are registered; otherwise the file event is fired and any
   * returned value other than 4 allows it.
   */
  private boolean mayRemoveItem(IndexRowEntryI entry) throws IndexException {
    if (!this.indexingEventDispatcher.hasListeners())
      return true;

    int mask = this.indexingEventDispatcher.fireRemovedFile(entry);
    return mask != 4;
  }

  /**
   * Same rule as mayRemoveItem, but the directory event is fired with the decoded directory name.
   */
  private boolean mayRemoveNode(DirectoryIndexEntry entry) throws IndexException {
    if (!this.indexingEventDispatcher.hasListeners())
      return true;

    int mask = this.indexingEventDispatcher.fireRemovedDir(PathUtils.decodeString(entry.getName()));
    return mask != 4;
  }
}
