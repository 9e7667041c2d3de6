/*
 * Contract for writing a backup's end-of-run summary, either for one segment or for the whole run,
 * from the process state.
 */
package com.jalvelio.agentservice.backup.summary;

import com.jalvelio.agentservice.backup.BackupProcessState;

public interface BackupProcessBackupSummaryLogger {

    void logBackupSummary(boolean segmented, BackupProcessState processState);

}
