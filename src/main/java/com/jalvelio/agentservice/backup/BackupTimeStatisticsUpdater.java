/*
 * Updates a segment's time totals from its recorded start and end values.
 */
package com.jalvelio.agentservice.backup;

public interface BackupTimeStatisticsUpdater {

	void updateTimeStatistics(BackupStatisticsState backupStatsProvider, BackupProcessStats stats);

}
