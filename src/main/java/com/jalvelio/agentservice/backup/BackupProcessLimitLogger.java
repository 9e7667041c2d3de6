/*
 * Logs account-limit warnings or errors from error state and backup statistics.
 */
package com.jalvelio.agentservice.backup;

public interface BackupProcessLimitLogger {
	void logLimitWarningsOrErrors(BackupProcessErrorState errorState, BackupStatisticsState statistics);
}
