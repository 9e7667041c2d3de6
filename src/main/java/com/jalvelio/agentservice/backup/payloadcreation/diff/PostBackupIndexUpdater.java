/*
 * Writes file and directory rows into a new backup index, using a ResourceDiffHandler to build
 * each row and a DiffIndexContext to look up old rows and store new ones. fileAdded makes sure the
 * parent directory has a new-index id, creating a directory row if the lookup returns Bad, then
 * stores an inline row for symlinks or an added-file row otherwise. fileChanged looks up the
 * parent directory, the item and its old row in the previous index, and falls back to fileAdded
 * when any of them is missing. Otherwise it re-adds the directory as resting and stores a resting,
 * inline or changed file row. Both entry points first call resourceLayer.filePathIsNotInSnapshot,
 * and a row whose Result is an error is never stored.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceLayer;
import com.jalvelio.util.file.nativefs.SymLink;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PostBackupIndexUpdater implements ResourcePostBackupDiffHandler {
    private static final Logger log = Logger.getLogger(PostBackupIndexUpdater.class);
    private final ResourceLayer resourceLayer;
    private final DiffIndexContext indexTarget;
    private final ResourceDiffHandler diffHandler;

    public PostBackupIndexUpdater(ResourceLayer resourceLayer, DiffIndexContext indexTarget, ResourceDiffHandler diffHandler) {
        this.resourceLayer = resourceLayer;
        this.indexTarget = indexTarget;
        this.diffHandler = diffHandler;
    }

    /**
     * A missing directory is created with the file's own last-modified time, not the directory's;
     * File.lastModified gives 0 if the file cannot be read.
     */
    private NewBackupDirectoryId getOrCreateDirectory(String absolutePath) throws IndexException, BackupException, IOException, InterruptedException {
        File file = new File(absolutePath);
        String directoryPath = file.getParent();
        NewBackupDirectoryId dirId = this.indexTarget.queryBackupDir(directoryPath);
        if (dirId == NewBackupDirectoryId.Bad) {
            return this.createDirectory(directoryPath, file.lastModified());
        } else {
            return dirId;
        }
    }

    /**
     * Empty metadata and extra data are passed. If the handler skips the directory, Bad is
     * returned so the caller drops the file; otherwise the row is stored and its new id is
     * returned.
     */
    private NewBackupDirectoryId createDirectory(String directoryPath, long lastModified) throws BackupException, IOException, IndexException, InterruptedException {
        Result<IndexRowEntryI, SkipReason> result = this.diffHandler.directoryAdded(directoryPath, lastModified, MetaData.empty(), ExtraData.empty());
        if (result.isError()) {
            return NewBackupDirectoryId.Bad;
        } else {
            return this.indexTarget.addDirEntry(result.getValue());
        }
    }

    public void fileAdded(String absolutePath, long size, long lastModified, MetaData meta, ExtraData extra) throws Exception {
        if (log.isDebugEnabled())
            log.debug("Adding file entry: " + absolutePath);
        // This runs before any lookup, so it happens even when the file is skipped later.
        this.resourceLayer.filePathIsNotInSnapshot(absolutePath,meta,extra);
        File file = new File(absolutePath);
        String parentDir = file.getParent();
        NewBackupDirectoryId dirId = this.getOrCreateDirectory(absolutePath);
        // A file row cannot be stored without a directory to attach it to, so the file is left out
        // of the new index.
        if (dirId == NewBackupDirectoryId.Bad) {
            return;
        }
        Result<IndexRowEntryI, SkipReason> result;
        
        // Symlinks are stored inline from their time and metadata only; size is not passed.
        if (SymLink.isSymLink(meta)) {
            result = this.diffHandler.inline(absolutePath, lastModified, meta, extra);
        }
        else {
            result = this.diffHandler.fileAdded(absolutePath, size, lastModified, meta, extra);
        }

        // An error result carries a SkipReason from the handler and adds nothing.
        if (!result.isError()) {
            //this might be bad if final backup process fails??
            this.indexTarget.addFileEntry(result.getValue(), dirId);
        }
    }

    public void fileChanged(String absolutePath, long size, long lastModified, MetaData meta, ExtraData extra) throws Exception {
        if (log.isDebugEnabled())
            log.debug("Adding patch entry: " + absolutePath);
        this.resourceLayer.filePathIsNotInSnapshot(absolutePath,meta,extra);
        File file = new File(absolutePath);
        String parentDir = file.getParent();
        // This lookup and the next two fall back to fileAdded on a miss, so any file without a
        // usable old row is treated as new.
        OldBackupDirectoryId dirId = this.indexTarget.queryOldDirId(parentDir);
        if (dirId == OldBackupDirectoryId.Bad) {
            this.fileAdded(absolutePath, size, lastModified, meta, extra);
            return;
        }
        OldBackupItemId fileId = this.indexTarget.queryOldItemId(dirId, file.getName());
        if (fileId == OldBackupItemId.BAD) {
            this.fileAdded(absolutePath, size, lastModified, meta, extra);
            return;
        }
        // Old rows are keyed by the parent path plus a trailing separator, e.g. "/data/docs"
        // becomes "/data/docs/" on Unix.
        IndexRowEntryI oldEntry = this.indexTarget.getOldFileEntry(fileId, parentDir + File.separatorChar);
        if (oldEntry == null) {
            this.fileAdded(absolutePath, size, lastModified, meta, extra);
            return;
        }

        // For each changed file, the directory row is rebuilt as resting from its old row with
        // this file's meta and extra. The id that addDirEntry returns is the one the new file row
        // attaches to.
        IndexRowEntryI oldDirEntry = this.indexTarget.getOldDirEntry(dirId, parentDir + File.separatorChar);
        IndexRowEntryI newDirEntry = this.diffHandler.directoryResting(oldDirEntry, meta, extra);
        NewBackupDirectoryId newDirId = this.indexTarget.addDirEntry(newDirEntry);
        Result<IndexRowEntryI, SkipReason> newResult;

        // The symlink test comes first, so a link is re-stored inline even when its size and time
        // match the old row.
        if (SymLink.isSymLink(meta)) {
            //link has changed
            newResult = this.diffHandler.inline(absolutePath, lastModified, meta, extra);
        } else if (isResting(oldEntry, file)) {
            // The old row is carried forward unchanged, and this path always counts as a success.
            newResult = Result.createSuccess(this.diffHandler.fileResting(oldEntry, meta, extra));
        } else {
            // The handler builds the changed row from the old one with the new size and time.
            newResult = this.diffHandler.fileChanged(oldEntry, size, lastModified, meta, extra);
        }

        if (!newResult.isError()) {
            this.indexTarget.addFileEntry(newResult.getValue(), newDirId);
        }
    }

    /**
     * Returns true only when the indexed size equals the current length and the times match in
     * whole seconds; e.g. 5999 ms and 5000 ms both give 5 and count as equal.
     */
    private boolean isResting(IndexRowEntryI oldEntry, File file) {
        try {
            if (oldEntry.getIndexedSize() != file.length()) {
                return false;
            }
        } catch (Exception ex) {
            //Log the old entry as well before rethrowing.
            log.error("Error working out rule", ex);
            log.error(oldEntry.toString());
            throw ex;
        }

        //Compare modification times at second precision.
        long newMod = file.lastModified() / 1000L, oldMod = oldEntry.getDate() / 1000L;
        return newMod == oldMod;
    }
}
