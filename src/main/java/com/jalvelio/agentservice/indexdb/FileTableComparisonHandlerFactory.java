/*
 * Holds the collaborators shared across a whole diff run and creates one
 * FileTableComparisonHandler per directory. Only the directory id and name differ between the
 * handlers it builds. Every handler it returns therefore writes to the same indexTarget and uses
 * the same activeBackupSetKey and callback.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffIndexContext;

/**
 * Creates FileTableComparisonHandler's
 * 
 *
 */
public class FileTableComparisonHandlerFactory {
	private final RunContextI runContext;
	private final OldIndexSource oldDb;
	private final ResourceDiffHandler callback;
	private final IndexingEventDispatcher indexingEventDispatcher;
	private final BackupSetTranslator backupSetTranslator;
	private final BackupSetKey activeBackupSetKey;
	private final DiffIndexContext indexTarget;
	private final IsMandatoryCheck mandatoryCheck;

	public FileTableComparisonHandlerFactory(RunContextI runContext, OldIndexSource oldDb,
			ResourceDiffHandler callback, IndexingEventDispatcher indexingEventDispatcher,
			BackupSetTranslator backupSetTranslator, BackupSetKey activeBackupSetKey, DiffIndexContext indexTarget,
			IsMandatoryCheck mandatoryCheck) {
		this.runContext = runContext;
		this.oldDb = oldDb;
		this.callback = callback;
		this.indexingEventDispatcher = indexingEventDispatcher;
		this.backupSetTranslator = backupSetTranslator;
		this.activeBackupSetKey = activeBackupSetKey;
		this.indexTarget = indexTarget;
		this.mandatoryCheck = mandatoryCheck;
	}

	/**
	 * Each call returns a new handler bound to the given directory. The id decides where rows are
	 * written, and the name is the path prefix and the old-row lookup scope.
	 */
	public FileTableComparisonHandler createFileHandler(NewBackupDirectoryId currentDirId, String currentDirName) {
		return new FileTableComparisonHandler(this.runContext, this.oldDb, this.callback, this.indexingEventDispatcher,
				this.backupSetTranslator, this.activeBackupSetKey, this.indexTarget, this.mandatoryCheck, currentDirId,
				currentDirName);
	}
}
