/*
 * Maps backup event ids to a progress reset, a localized message, and task id or transaction state
 * updates. Each handled id first resets progress to 0. Ids that are not listed are ignored, since
 * the switch has no default.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.util.stream.Progress;

public class DefaultBackupTaskStateUpdater implements BackupEventListener {

	private final Progress totalProgress;
	private final BackupTaskState backupTask;
	private final MessageBundle messageBundle;
	
	public DefaultBackupTaskStateUpdater(
		Progress totalProgress,
		BackupTaskState backupTask,
		MessageBundle messageBundle
	) {
		this.totalProgress = totalProgress;
		this.backupTask = backupTask;
		this.messageBundle = messageBundle;
	}
	
	@Override
	public void handleBackupEvent(BackupEvent be) {
		switch(be.getId()) {
			case 1:
				totalProgress.reset(0);
				totalProgress.setMessage(messageBundle.getString(
					"A_B_C_Preparing_backup")
				);
				// Ids 1 and 14 set transaction state 0. Id 8 sets it to 1 and also sets task id 4.
				backupTask.setTransactionState(0);
				break;
			
			// Ids 5 and 15 change only the progress bar and leave the task state alone.
			case 5:
				totalProgress.reset(0);
				totalProgress.setMessage(messageBundle.getString(
					"A_B_C_Sending_backup")
				);
				break;
			
			case 7:
				totalProgress.reset(0);
				// Id 7 clears the message instead of loading one, and sets task id 1.
				totalProgress.setMessage("");
				backupTask.setTaskId(1);
				break;
				
			case 8:
				totalProgress.reset(0);
				totalProgress.setMessage(messageBundle.getString(
					"A_B_C_updating_cache")
				);
				backupTask.setTaskId(4);
				backupTask.setTransactionState(1);
				break;
				
			case 14: //nothing to backup, we are idle
				totalProgress.reset(0);
				totalProgress.setMessage(messageBundle.getString(
					"A_B_C_idle")
				);
				backupTask.setTransactionState(0);
				break;
				
			case 15:
				totalProgress.reset(0);
				totalProgress.setMessage(messageBundle.getString(
					"A_B_C_comp_and_patch")
				);
				break;
		}
	}
}
