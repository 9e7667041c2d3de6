/*
 * Computes the current segment's create and transfer totals from its start and end fields. For
 * segmented backups it also adds these totals to the running summary. The end fields must already
 * be set.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;

import org.apache.log4j.Logger;

public class BackupTimeStatisticsUpdaterImpl implements BackupTimeStatisticsUpdater  {
	private static final Logger log = Logger.getLogger(BackupTimeStatisticsUpdaterImpl.class);
	
	@Override
	public void updateTimeStatistics(BackupStatisticsState backupStatsProvider, BackupProcessStats segmentStats) {
		log.debug("updateStatisticsTimes: start");
		BackupStats backupStats = backupStatsProvider.getBackupStats();
		backupStats.backupCreateTotal =
			backupStats.backupCreateEnd - backupStats.backupCreateStart;
		backupStats.backupTransferTotal =
			backupStats.backupTransferEnd - backupStats.backupTransferStart;
		// For example, transfer start 5000, end 9000 and txTime 500 give a total of 4500.
		backupStats.backupTransferTotal += segmentStats.txTime; //transfer and waiting plus zipping of index file
		if(backupStats.isSegmentedBackup()) {
			BackupStats segmentedStatsSummary = backupStatsProvider.getSegmentedStatsSummary();
			// These lines add rather than assign, so each call counts once more toward the
			// summary.
			segmentedStatsSummary.backupCreateTotal += backupStats.backupCreateTotal;
			segmentedStatsSummary.backupTransferTotal += backupStats.backupTransferTotal;
		}
	}
}
