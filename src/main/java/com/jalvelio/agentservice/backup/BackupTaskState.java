/*
 * Gives a backup task's progress log and request index, and sets its task id and transaction
 * state.
 */
package com.jalvelio.agentservice.backup;

import java.util.List;

public interface BackupTaskState {

	List<String> getTaskProgressLog();

	int getLastProgressRequestIndex();

	void setTaskId(int taskId);

	void setTransactionState(int transactionState);
	
}
