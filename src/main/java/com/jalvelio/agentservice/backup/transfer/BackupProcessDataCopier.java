/*
 * Contract for sending backup data to the server while progress listeners observe it; transfer
 * reports its outcome as an ErrorResponse.
 */
package com.jalvelio.agentservice.backup.transfer;

import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentservice.backup.BackupProgressListener;

/**
 * Transfers backup data to the server
 */
public interface BackupProcessDataCopier {

	public abstract void addProgressListener(BackupProgressListener listener);

	public abstract void removeProgressListener(BackupProgressListener listener);

	public abstract ErrorResponse transfer();

}
