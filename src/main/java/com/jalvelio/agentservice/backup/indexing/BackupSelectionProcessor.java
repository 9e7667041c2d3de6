/*
 * Processes a backup selection into a result, reporting progress to registered listeners;
 * processing can be interrupted.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentservice.backup.BackupProgressListener;

public interface BackupSelectionProcessor {

	public abstract void addProgressListener(BackupProgressListener listener);

	public abstract void removeProgressListener(BackupProgressListener listener);

	public abstract BackupSelectionProcessorResult process() throws InterruptedException;
}
