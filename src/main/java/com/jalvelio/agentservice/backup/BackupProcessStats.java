package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;

/**
 * The counts and sizes of one backup segment's payload creation, filled in by the selection step and the diff
 * handlers, and the problem that stopped it, if any.
 */
public class BackupProcessStats {

	public int newFilesCount;
	public int newDirsCount;
	public int addedFilesCount;
	public int addedDirsCount;
	public int changedFilesCount;
	public int patchedFilesCount;
	public int removedFilesCount;
	public int removedDirsCount;
	public int skippedFilesCount;
	public int skippedDueToSegmented;
	public int troubleFilesCount;
	public int restFilesCount;
	public int restDirsCount;
	public int restedFilesCount;
	public int restedDirsCount;
	/** Entries handled so far. */
	public int progress;

	public long compressedBackupSize;
	public long newCompressedSize;
	public long newUncompressedSize;
	public long patchedCompressedSize;
	public long patchedUncompressedSize;
	public long patchedNewUncompressed;
	public long removedUncompressedSize;
	public long indexFileSize;
	public long patchedIndexFileSize;
	/** Milliseconds spent transferring. */
	public long txTime;

	/** Set when a file changed or the set must be backed up regardless (a resumed backup). */
	public boolean changeDetected;

	/** What stopped the segment, or null. */
	public Exception problem;

	public BackupAnalysisI backupAnalysis;

	public BackupAnalysisI getBackupAnalysis() {
		return backupAnalysis;
	}

	/** Counts a warning (e.g. "trouble.file") in the backup analysis. */
	public void addWarning(String key) {
		if (backupAnalysis != null)
			backupAnalysis.addWarning(key);
	}

	/** Whether anything was added, changed or removed. */
	public boolean isChanged() {
		return changeDetected || addedFilesCount + addedDirsCount + changedFilesCount + removedFilesCount
				+ removedDirsCount > 0;
	}

	/** Whether there is a payload to send to the storage platform. */
	public boolean isTransferNeeded() {
		return isChanged() || compressedBackupSize > 0;
	}
}
