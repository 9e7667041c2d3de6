/*
 * Checks a segment's stats and error state and records the outcome.
 */
package com.jalvelio.agentservice.backup;

public interface BackupSegmentStatusCheck {

	void check(BackupProcessErrorState errorState, BackupProcessStats stats);

}
