/*
 * Works out, for the files of one directory, whether each file was added, changed, left unchanged
 * or removed since the previous backup. It then writes the matching row into the new index.
 * TableComparer calls onNew, onCommon and onOld once per file name. The old-side calls first load
 * the full old row through oldDb and translate its backup set key. The ResourceDiffHandler
 * callback then produces the row to keep, and that row is written to indexTarget under
 * currentDirId. Each handler's state is fixed at construction, so one instance serves one
 * directory.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffIndexContext;
import com.jalvelio.util.file.nativefs.SymLink;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Compares the file entries of a single directory between the old and the new index.
 *
 */
class FileTableComparisonHandler implements
        IndexComparisonHandler<FileIndexEntry<OldBackupItemId>, FileIndexEntry<SelectedItemId>> {
    private final static Logger log = Logger.getLogger(FileTableComparisonHandler.class);
    private final RunContextI runContext;
    private final OldIndexSource oldDb;
    private final NewBackupDirectoryId currentDirId;
    /**
     * Prefixed to each entry name and passed through PathUtils.decodeString to form the full path
     * given to the callback. It is also the scope for old-row lookups in oldDb.
     */
    private final String currentDirName;
    private final ResourceDiffHandler callback;
    private final IndexingEventDispatcher indexingEventDispatcher;
    private final BackupSetTranslator backupSetTranslator;
    /**
     * The backup set being built in this run. It is included in the key of every row kept in the
     * new index and excluded from rows of files that are gone.
     */
    private final BackupSetKey activeBackupSetKey;
    private final DiffIndexContext indexTarget;
    private final IsMandatoryCheck mandatoryCheck;

    /**
     * Only stores the collaborators. FileTableComparisonHandlerFactory supplies the shared ones
     * and adds the per-directory id and name.
     */
    FileTableComparisonHandler(RunContextI runContext, OldIndexSource oldDb, ResourceDiffHandler callback,
                               IndexingEventDispatcher indexingEventDispatcher, BackupSetTranslator backupSetTranslator,
                               BackupSetKey activeBackupSetKey, DiffIndexContext indexTarget, IsMandatoryCheck mandatoryCheck,
                               NewBackupDirectoryId currentDirId, String currentDirName) {
        this.runContext = runContext;
        this.oldDb = oldDb;
        this.callback = callback;
        this.indexingEventDispatcher = indexingEventDispatcher;
        this.backupSetTranslator = backupSetTranslator;
        this.currentDirId = currentDirId;
        this.currentDirName = currentDirName;
        this.activeBackupSetKey = activeBackupSetKey;
        this.indexTarget = indexTarget;
        this.mandatoryCheck = mandatoryCheck;
    }

    /**
     * Looks up the full old row by the entry's id within the current directory and returns null
     * when no row is found. Callers handle null by logging and falling back. A row that is found
     * has its key translated before onCommon or onOld adjusts it.
     */
    private IndexRowEntryI getOldFileIndexEntry(FileIndexEntry<OldBackupItemId> oldIndexEntry) throws IndexException {
        IndexRowEntryI entry = this.oldDb.getFileEntry(oldIndexEntry.getId(), this.currentDirName);
        if (entry != null) {
            fixBackupSet(entry);
        }
        return entry;
    }

    private void fixBackupSet(IndexRowEntryI entry) {
        // Mutates the row in place, so later include and exclude calls work on the translated key.
        entry.setBackupSetKey(this.backupSetTranslator.translate(entry.getBackupSetKey()));
    }

    /**
     * Asks the indexing listeners whether the entry may be removed.
     */
    private boolean mayRemoveFile(IndexRowEntryI entry) throws IndexException {
        // With no listeners there is nobody to veto, so removal is allowed without firing an
        // event.
        if (!this.indexingEventDispatcher.hasListeners()) {
            return true;
        }

        // The listeners' answer comes back as an int mask, and only the exact value checked below
        // blocks the removal.
        int mask = this.indexingEventDispatcher.fireRemovedFile(entry);

        // A mask of 4 means the file was slated to be attempted again.
        boolean slatedAttemptedAgain = mask == 4;

        return !slatedAttemptedAgain;
    }

    /**
     * On success, writes the callback's row with the old key plus the active set. On error, writes
     * the old row itself with the active set added. Either way a file present on both sides stays
     * in the new index and keeps its old backup set memberships.
     */
    private void addCommonItem(IndexRowEntryI oldEntry, Result<IndexRowEntryI, SkipReason> result)
            throws IndexException, IOException {
        if (!result.isError()) {
            IndexRowEntryI modEntry = result.getValue();
            modEntry.setBackupSetKey(oldEntry.getBackupSetKey().include(this.activeBackupSetKey));
            this.indexTarget.addFileEntry(modEntry, this.currentDirId);
        } else {
            oldEntry.setBackupSetKey(oldEntry.getBackupSetKey().include(this.activeBackupSetKey));
            this.indexTarget.addFileEntry(oldEntry, this.currentDirId);
        }
    }

    private boolean ignoreSizeForPluginPath(String path) {
        // Size differences are ignored only when both hold: the path is a plugin path and the
        // plugin settings for this run say to skip size during the diff.
        return PluginUtil.isPluginPath(path)
                && PluginUtil.ignoreSizeDuringIdxDiff(this.runContext, path);
    }

    /**
     * newEntry in this case is on disk
     */
    private boolean hasChanged(FileIndexEntry<OldBackupItemId> oldEntry, FileIndexEntry<SelectedItemId> newEntry, IndexRowEntryI entry) {
        // Checks run in order: size against the old row's indexed size, then last-modified time
        // against the old listing entry, then the mandatory check. A mandatory file therefore
        // counts as changed even when its size and time match. Any exception is logged with both
        // entries and rethrown.
        try {
            long newSize = newEntry.getSize();
            long oldSize = entry.getIndexedSize();

            // For example, a new size of 2048 against an indexed 1024 on an ordinary path returns
            // true at once. On a plugin path with size ignored, the method goes on to compare
            // times.
            if (newSize != oldSize && !ignoreSizeForPluginPath(entry.getName())) {
                return true;
            }

            long lastMod = oldEntry.getLastModified();
            long lastMod2 = newEntry.getLastModified();

            if (lastMod != lastMod2) {
                return true;
            }

            boolean isMandatory = this.mandatoryCheck.isMandatory(entry.getName());

            if (isMandatory) {
                return true;
            }

            return false;
        } catch (Exception e) {
            log.error("Error decoupling output from compression", e);
            log.error("old entry: " + newEntry.toString());
            log.error("new entry: " + entry.toString());
            throw e;
        }
    }

    private void addNewItem(Result<IndexRowEntryI, SkipReason> result)
            throws IndexException, IOException {
        if (result.isError()) {
            // Skipped. Do not add to new index.

            return;
        }

        IndexRowEntryI newItem = result.getValue();
        // A new file belongs only to the active set, so the key is replaced rather than merged.
        newItem.setBackupSetKey(this.activeBackupSetKey);
        this.indexTarget.addFileEntry(newItem, this.currentDirId);
    }

    @Override
    public void onNew(FileIndexEntry<SelectedItemId> indexEntry)
            throws IOException, IndexException, BackupException, InterruptedException {
        MetaData meta = indexEntry.getMeta();
        ExtraData extra = indexEntry.getExtra();
        // Symlinks go to inline, which takes no size; other files go to fileAdded with their size.
        String fileName = PathUtils.decodeString(this.currentDirName + indexEntry.getName());

        Result<IndexRowEntryI, SkipReason> result;

        if (SymLink.isSymLink(meta)) {
            result = this.callback.inline(fileName, indexEntry.getLastModified(), meta, extra);
        } else {
            result = this.callback.fileAdded(fileName, indexEntry.getSize(), indexEntry.getLastModified(), meta, extra);
        }

        addNewItem(result);
    }

    @Override
    public void onCommon(FileIndexEntry<OldBackupItemId> oldEntry, FileIndexEntry<SelectedItemId> newEntry)
            throws IOException, IndexException, BackupException, InterruptedException {
        MetaData meta = newEntry.getMeta();
        ExtraData extra = newEntry.getExtra();

        long lastModified = newEntry.getLastModified();

        IndexRowEntryI entry = getOldFileIndexEntry(oldEntry);
        // The listing matched a name but the old row is missing, so the file is handled as new.
        // Its key becomes the active set only.
        if (entry == null) {
            log.warn("Old file entry with id '" + oldEntry.getId().getId() + "' and path '"
                    + PathUtils.decodeString(this.currentDirName + oldEntry.getName()) + "' not found in index.");

            String fileName = PathUtils.decodeString(this.currentDirName + newEntry.getName());

            Result<IndexRowEntryI, SkipReason> result;

            if (SymLink.isSymLink(meta)) {
                result = this.callback.inline(fileName, lastModified, meta, extra);
            } else {
                result = this.callback.fileAdded(fileName, newEntry.getSize(), lastModified, meta, extra);
            }

            addNewItem(result);
        } else {
            // When the new side is a symlink, inline is used whatever the old type was, and the
            // result is merged with the old key.
            if (SymLink.isSymLink(meta)) {
                String fileName = PathUtils.decodeString(this.currentDirName + newEntry.getName());
                Result<IndexRowEntryI, SkipReason> result = this.callback.inline(fileName, lastModified, meta, extra);
                addCommonItem(entry, result);
            } else if (SymLink.isSymLink(oldEntry.getMeta())) {
                String fileName = PathUtils.decodeString(this.currentDirName + newEntry.getName());
                // Remove the old entry. Will need to create entry
                // for the new file path.
                this.callback.fileRemoved(entry);
                // The old entry was a symlink, the current one is not.
                Result<IndexRowEntryI, SkipReason> result = this.callback.fileAdded(fileName, newEntry.getSize(), lastModified, meta, extra);

                // addNewItem is used because the old row was removed, so only the active set ends
                // up in the key.
                addNewItem(result);
            } else if (hasChanged(oldEntry, newEntry, entry)) {
                // BSK was adjusted in getOldFileIndexEntry!
                Result<IndexRowEntryI, SkipReason> result = this.callback.fileChanged(entry, newEntry.getSize(), lastModified, meta, extra);
                // If fileChanged reports an error, addCommonItem keeps the old row, so the file is
                // not dropped.
                addCommonItem(entry, result);
            } else {
                // Resting
                Result<IndexRowEntryI, SkipReason> result = Result.createSuccess(this.callback.fileResting(entry, meta, extra));
                // The resting row is wrapped as a success, so addCommonItem always writes the
                // callback's row here.
                addCommonItem(entry, result);
            }
        }
    }

    @Override
    public void onOld(FileIndexEntry<OldBackupItemId> indexEntry)
            throws IOException, IndexException, BackupException, InterruptedException {
        IndexRowEntryI entry = getOldFileIndexEntry(indexEntry);
        if (entry == null) {
            String fileName = PathUtils.decodeString(this.currentDirName + indexEntry.getName());
            log.warn("Old file entry with id '" + indexEntry.getId().getId() + "' and path '"
                    + fileName + "' not found in index.");
            return;
        }

        // Excluding first lets the emptiness test below tell whether any other backup set still
        // refers to the file.
        entry.setBackupSetKey(entry.getBackupSetKey().exclude(this.activeBackupSetKey));

        // If a listener vetoes the removal, the entry is kept as resting.
        if (!mayRemoveFile(entry)) {
            // Still in the old db, should be kept.
            // BSK has already been adjusted so the active set
            // has to be included again.
            entry.setBackupSetKey(entry.getBackupSetKey().include(this.activeBackupSetKey));
            IndexRowEntryI restedResult = this.callback.fileResting(entry, entry.getMeta(), entry.getExtra());
            this.indexTarget.addFileEntry(restedResult, this.currentDirId);
            return;
        }

        // For example, a key holding sets A and B with A active becomes B after the exclude, so
        // the row is kept as resting. A key holding only A becomes empty, and the file goes on to
        // removal.
        if (!entry.getBackupSetKey().isEmpty()) {
            // Still referenced by other backup sets.

            IndexRowEntryI restedResult = this.callback.fileResting(entry, entry.getMeta(), entry.getExtra());
            this.indexTarget.addFileEntry(restedResult, this.currentDirId);
            return;
        }

        // On success nothing is written, so the file disappears from the new index.
        Result<Boolean, IndexRowEntryI> result = this.callback.fileRemoved(entry);

        if (!result.isError()) {
            // The resource was removed, nothing to add to the new index.
            return;
        }

        // Removal failed, put back the active backup set.
        entry.setBackupSetKey(entry.getBackupSetKey().include(this.activeBackupSetKey));

        // When removal fails, the row is written back as resting with the active set, so it is not
        // lost.
        IndexRowEntryI restedResult = this.callback.fileResting(entry, entry.getMeta(), entry.getExtra());
        this.indexTarget.addFileEntry(restedResult, this.currentDirId);
    }
}
