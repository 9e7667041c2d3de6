/*
 * Restores files from a backup taken on a given date by first finding an index for that date and
 * then running a pull restore command over the entries it selects. The index is looked up in three
 * places, and each is tried only if the one before found nothing: a local snapshot dump with the
 * same date, an index already kept in the IndexStore, and a fresh download from the server. The
 * index is read into a RestoreSet filtered by the task options, and that set drives a
 * PullRestoreCommand. The download command and the restore command report through the same two
 * Progress objects, and whichever runs last sets errorCode. doRestore records the backup set of
 * the restore set, and after the task ends doTask uses it to move the task's log file into that
 * backup set's log directory.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.ArchiveDirectoryFormat;
import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.index.SnapshotIndexInfo;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreSetBuilder;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.index.IndexFileQueryBuilder;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.agentservice.snapshotbackup.SnapshotRestore;
import com.jalvelio.agentservice.spcomms.restore.ArchiveDirectoryRequest;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Restoration task
 * 
 */
public class PullRestoreTask extends AbstractRestoreTask {
	private static Logger log4j = Logger.getLogger(PullRestoreTask.class);

    /**
     * Passed on to the restore command to let it use its cache.
     */
    private final boolean useCache;
    private final UserSettings userSettings;
    private final DecoupledStreamProvider decoupledStreamProvider;
    /**
     * Shared by the index download command and the restore command, so both phases report to the
     * same trackers.
     */
    private final Progress progress = new ProgressImpl();
    private final Progress currentProgress = new ProgressImpl();
    /**
     * Stays absent until doRestore has built a restore set, for example when the date is missing
     * or no index is found, and moveLogFile then leaves the log where it is.
     */
    private Optional<BackupSetId> restoreBackupSetId = Optional.absent();

    /**
     * Delegates with useCache set to false.
     */
    public PullRestoreTask(UserSettings userSettings, DecoupledStreamProvider decoupledStreamProvider, RestoreTaskOptions options) {
        this(userSettings, decoupledStreamProvider, options, false);
    }

    public PullRestoreTask(UserSettings userSettings, DecoupledStreamProvider decoupledStreamProvider, RestoreTaskOptions options, boolean useCache) {
        super(options);

        // Null arguments fail here at construction, before any restore starts.
        Preconditions.checkNotNull(userSettings, "userSettings");
        Preconditions.checkNotNull(decoupledStreamProvider,
                                   "decoupledStreamProvider");
        this.userSettings = userSettings;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.useCache = useCache;
    }

    /**
     * Returns the first valid snapshot dump whose backup date equals the requested one exactly;
     * Date.equals compares millisecond values, so a dump one second off does not match. Any
     * exception thrown while scanning is logged and treated as no match, so the caller moves on to
     * the next source.
     */
    public Optional<SnapshotIndexInfo> findSnapshotIndex(
            Date date) {
        try {
            // look in local snapshots first
            log4j.debug("Checking local snapshots");
            Iterator<SnapshotDump> it = SnapshotRestore.getValidSnapshotDumps();
            while (it.hasNext()) {
                SnapshotDump snapshotDump = it.next();
                if (snapshotDump.getBackupDate().equals(date)) {
                    log4j.debug("found local snapshot");
                    return Optional.of(new SnapshotIndexInfo(new File(
                            snapshotDump.getIndexPath()), date));
                }
            }
        } catch (Exception e) {
            log4j.warn("Exception", e);
        }
        return Optional.absent();
    }

    /**
     * Runs the server command synchronously and, on success, treats its response as the path of
     * the downloaded index file. On failure it copies the command's error code into errorCode, so
     * the task reports why no index was found, and returns absent.
     */
    private Optional<DatedIndexFileInfo> downloadIndex(
            Date date) {
        // Fetch the index file for this date from the server.
		SimpleLbpCommand command = new SimpleLbpCommand(
				5, null);
        ArchiveDirectoryRequest request = new ArchiveDirectoryRequest(date,
                ArchiveDirectoryFormat.IndexFile, null);
		command.setRequest(request);
		// The log level is set before the logger is handed to the command.
		logger.setUserDefinedLogLevel();
		command.setLogger(logger);
		command.setProgress(progress);
		command.setCurrentProgress(currentProgress);

		command.doTask();
        // 0 is success; -1 is accepted only on a bypass connection
        if (command.getError().getErrorCode() == 0
                || (command.getError().getErrorCode() == -1 && command
                        .isBypassConnection())) {
            File indexFile = new File((String) command.getResponse());
            return Optional.of(new DatedIndexFileInfo(indexFile, date));
        } else { // an exception happened
            errorCode = command.getError().getErrorCode();
            return Optional.absent();
        }
    }

    private Optional<? extends IndexInfo> findIndexForDate(
            Date date) {
        Optional<SnapshotIndexInfo> snapshotIndexResult = findSnapshotIndex(date);
        if (snapshotIndexResult.isPresent()) {
            log4j.debug("Using snapshot index " + snapshotIndexResult.get().getAbsolutePath());
            return snapshotIndexResult;
        }

        // Otherwise, look for previously downloaded indexes:
        IndexStore store = Manager.getInstance().get(IndexStore.class);
        // The store returns an IndexInfo even when no file exists for the date, so exists()
        // decides whether it can be reused.
        IndexInfo existingIndex = store.getIndex(date);
        if (existingIndex.exists()) {
            if (logger.isDebugEnabled()) {
                logger.logDebug("Re-using restore archive list in " + existingIndex.getAbsolutePath());
            }
            return Optional.<IndexInfo>of(existingIndex);
        }

        Optional<DatedIndexFileInfo> downloadedIndexResult = downloadIndex(date);
        if (downloadedIndexResult.isPresent()) {
            log4j.debug("Using downloaded index " + downloadedIndexResult.get().getAbsolutePath());
            return downloadedIndexResult;
        }
        return Optional.absent();
    }

	/**
	 * Sets up the extraction
	 */
	protected void configureExtractOptions() {
		// The superclass runs first, so the assignments below override any values it set.
		super.configureExtractOptions();

        // A null value leaves the stored direct-restore setting unchanged.
        Boolean restoreDirect = opts.isRestoreDirect();
        if (restoreDirect != null) {
            UserSetting.RESTORE_HOT_DECOMPRESS.setValue(settings, restoreDirect);
        }
        opt.restorePermissions = opts.isRestorePermissions();

		if (opts.isRestoreToOrginalLocation()) {
			opt.original = true;
			// Restoring to the original location uses an empty extract path together with original
			// = true.
			opt.extractpath = "";
		} else {
			opt.original = false;
            String extractpath = opts.getExtractPath();
            File restoreDir;

            // With no path given, files go into a "Restore" directory under the state directory.
            if (extractpath == null) {
                restoreDir = new File(Files.getStateDir(), "Restore");
            } else {
                restoreDir = new File(extractpath);
            }
			// The target directory is created ahead of extraction, and an existing one is left as
			// it is.
			restoreDir.mkdirs();
			opt.extractpath = restoreDir.getAbsolutePath();
		}
		opt.recurse = opts.isRecurse();
		UserSetting.RESTORE_COMPRESSION.setValue(settings, opts.isUseCompression());
		opt.overwrite = opts.isOverwrite();
	}
	
	/**
	 * Looks for the .rlog file named after the task start time in the default log directory, the
	 * one returned for a null backup set, and renames it into the restored backup set's log
	 * directory. It does nothing for the default backup set or when no backup set was recorded. A
	 * failure to create the directory or to rename the file only logs a warning and leaves the
	 * file where it was.
	 */
	private void moveLogFile() {
	    if (!restoreBackupSetId.isPresent()) {
	        return;          // Nothing to move!
	    }
	    
	    BackupSetId backupSetId = restoreBackupSetId.get();
	    if (backupSetId.isDefaultBackupSet()) {
	        return;          // Default backup set log directory contains our log file already (since the default backup set was not specified).
	    }
	    
        File defaultLogDir = UserLogImpl.getLogDir(userSettings, null);
        File defaultLogFile = UserLogImpl.getLogFile(defaultLogDir, getStartTime(), ".rlog");
        if (defaultLogFile.exists()) {
            File backupSetLogDir = UserLogImpl.getLogDir(userSettings, backupSetId);
            if (!backupSetLogDir.exists() && !backupSetLogDir.mkdirs()) {
                log4j.warn("Could not create backup set log directory, therefore the log file was not moved.");
            } else {
                File backupSetLogFile = UserLogImpl.getLogFile(backupSetLogDir, getStartTime(), ".rlog");
                if (!defaultLogFile.renameTo(backupSetLogFile)) {
                    log4j.warn("Failed to move the log file to the backup set log directory.");
                }
            }
        }
	}


    /**
     * The finally block moves the log even when the restore throws.
     */
    public void doTask() {
        try {
            super.doTask();
        } finally {
            moveLogFile();
        }
	}

	protected void doRestore() {
		log4j.info("Performing a Pull restore");
        // Without a date, neither the index lookup nor the restore can run, so an error is logged
        // and no command is started.
        if (opts.getDate() == null) {
			logger.logError("Backup date not supplied in restore request");
			return;
		}
		// Extract options are set before the index lookup, so opt is complete when the restore
		// command is built.
		configureExtractOptions();

        Optional<? extends IndexInfo> indexResult = findIndexForDate(opts.getDate());
        // When no index is found, errorCode holds the download failure code if the download was
        // the step that failed.
        if (!indexResult.isPresent()) {
            return;
        }
        IndexInfo index = indexResult.get();
        Optional<RestoreSet> restoreSetResult = buildRestoreListFromIndexFile(index);
        if (!restoreSetResult.isPresent()) {
            return;
        }

        RestoreSet restoreSet = restoreSetResult.get();
        // Recorded before the command runs, so moveLogFile can still relocate the log if the
        // command throws.
        restoreBackupSetId = Optional.of(restoreSet.getBackupSetId());

		AbstractRestoreTask.RestoreFileCallbackImpl rcallback = new RestoreFileCallbackImpl(opt.overwrite);
		AbstractRestoreCommand command = new PullRestoreCommand(restoreSet.getBackupSetId(), opt, restoreSet, rcallback, null, useCache);
		command.setLogger(logger);
		command.setProgress(progress);
		command.setCurrentProgress(currentProgress);
		command.doTask();
		// Replaces any error code set earlier in the task.
		errorCode = command.getError().getErrorCode();

		// The message is set whatever errorCode the command returned.
		setTaskMessage("Restore complete");

        log4j.info("Done with pull restore");
    }

    /**
     * Opens the index as a file stream, or as a cipher stream when the index is encrypted. It
     * passes that through the decoupled stream provider, sized by the file length, and wraps it in
     * the data-pack and index readers. Only entries of the index's active backup set are queried.
     * An interrupt restores the thread's interrupt flag and keeps the index. An IOException or any
     * other exception marks the index unreadable, and it is deleted so a later run does not reuse
     * it from the store.
     */
    private Optional<RestoreSet> buildRestoreListFromIndexFile(IndexInfo index) {
        File indexFile = new File(index.getAbsolutePath());
        boolean success = true;
        try (InputStream is = new DataPackInputStream(
                decoupledStreamProvider.getStream(
                    indexFile.length(),
                    index.isEncrypted() ? 
                            Ciphers.getCipherInputStream(indexFile) : 
                            new FileInputStream(indexFile))); 

                final IndexFileInputStream in = new IndexFileInputStream(is)) {
            BackupSetId backupSetId = in.getActiveBackupSet();
            IndexFileQueryBuilder builder = in.queryBuilder().filterBackupSet(backupSetId);
            
            // encrypted indexes come with a snapshot dump in the same directory
            SnapshotDump snapshotDump = index.isEncrypted() ? 
                    new SnapshotDump(new File(index.getAbsolutePath()).getParentFile(), index.getDate()) : 
                    null;
            
            // The whole restore list is built inside the try block, so both streams are still open
            // while the query builder is read.
            return Optional.of(buildRestoreListFromIterator(builder, backupSetId, snapshotDump));
        } catch (InterruptedIOException ex) {
            log4j.debug("Reading index interrupted", ex);
            // Restores the interrupt status for callers; success stays true, so this index is not
            // deleted.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log4j.error("Could not read index file: " + indexFile.getAbsolutePath(), e);
            success = false;
        } catch (Exception se) {
            log4j.warn("Exception", se);
            setTaskMessage("Failed to build restore list: " + se.getMessage());
            logger.prlog("Failed to build restore list: " + se.getMessage());
            success = false;
        }
        if (!success) {
            // Remove indexes that cannot be read.
            try {
                // A failed delete is only logged, and the method still returns absent.
                index.delete(true);
            } catch (IOException ex) {
                log4j.error(String.format("Error deleting index: %s [%s]", index.getAbsolutePath(), index.getDescription()), ex);
            }
        }
        return Optional.absent();
    }
    
    /**
     * Splits the filtered index entries into file and directory lists using the path, extension
     * and date filters from the options. The flag passed to TreePathFactory is true only on
     * systems other than Windows and macOS.
     */
    private RestoreSet buildRestoreListFromIterator(IndexFileQueryBuilder builder, BackupSetId backupSetId, SnapshotDump snapshotDump) {
        if (logger.isDebugEnabled()) {
            logger.logDebug("Preparing to restore files");
        }
        TreePathFactory treePathFactory = new TreePathFactory(
                !OperatingSystem.isWindows() && !OperatingSystem.isMac());
        SelectionModelIndexFilter filter = new SelectionModelIndexFilter(treePathFactory, opts.getFilterPath(), opts.getFilterExt(), opts.getFilterDate());

        List<RestoreSetEntry> files = new ArrayList<>();
        List<RestoreSetEntry> dirs = new ArrayList<>();
        
        filter.filter(builder, files, dirs);

        RestoreSet rsnlist = new RestoreSetBuilder().setBackupSetId(backupSetId).build();
        // Files are tied to the snapshot dump when there is one, and otherwise to the backup date
        // from the options.
        if (snapshotDump != null) {
            rsnlist.setSnapshotDump(snapshotDump, files);
        } else {
            rsnlist.setBackupDateRestoreFiles(opts.getDate(),
                    files);
        }
        // Directories are attached in both cases.
        rsnlist.setRestoreDirectories(dirs);
        return rsnlist;
	}
}
