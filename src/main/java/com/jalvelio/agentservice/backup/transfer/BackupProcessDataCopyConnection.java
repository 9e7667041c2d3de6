/*
 * Opens and closes the network link used for a backup transfer and lets progress listeners observe
 * both steps.
 */
package com.jalvelio.agentservice.backup.transfer;

import com.jalvelio.agentframework.os.dialup.DialupException;
import com.jalvelio.agentservice.backup.BackupProgressListener;

public interface BackupProcessDataCopyConnection {

	public abstract void addProgressListener(BackupProgressListener listener);

	public abstract void removeProgressListener(BackupProgressListener listener);

	public abstract void Open() throws DialupException, InterruptedException;

	public abstract void Close();

}
