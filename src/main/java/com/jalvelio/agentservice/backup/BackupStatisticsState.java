/*
 * Gives the current segment's stats and the summary accumulated over all segments.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;

public interface BackupStatisticsState {

	BackupStats getBackupStats();

	BackupStats getSegmentedStatsSummary();

}
