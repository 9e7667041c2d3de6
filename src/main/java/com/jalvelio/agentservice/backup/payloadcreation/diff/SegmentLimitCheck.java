/*
 * Decides whether a file may still be added once a segmented backup's compressed size passes the
 * segment limit. The limit is given in megabytes and converted to bytes once. A non-snapshot
 * backup skips the file with the "skipped.segmented" reason, while a snapshot backup carries on
 * and only warns.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupProcessStats;

public class SegmentLimitCheck {
	private final Logger logger;
	private final BackupProcessStats processStats;
	private final boolean segmented;
	private final int segmentSize;
	private final boolean snapshotBackup;
	private final long segmentBytes;
	private boolean limitReached = false;

	public SegmentLimitCheck(Logger logger, BackupProcessStats processStats,
			boolean segmented, int segmentSize, boolean snapshotBackup) {
		this.logger = logger;
		this.processStats = processStats;
		this.segmented = segmented;
		this.segmentSize = segmentSize;
		this.snapshotBackup = snapshotBackup;
		// Example: segmentSize 500 gives 500 × 1,048,576 = 524,288,000 bytes. The multiplication
		// is done in long, so large sizes do not overflow int.
		this.segmentBytes = (1024L * 1024L) * (long) this.segmentSize;
	}

	Result<?, SkipReason> checkSegmentLimit(String absoluteFileName) {
		// The comparison is strict, so a size equal to the limit still passes, and an unsegmented
		// backup always passes.
		if (this.segmented && this.processStats.compressedBackupSize > this.segmentBytes) {
			if (!this.snapshotBackup) {
				this.logger.logWarning(Shortcuts.$L("B_C_File_skipped_due_to_segmented", 
					new Object[]{ absoluteFileName}));
				logDailyLimitReached("B_C_Maximum_size_reached");
				return Result.createError(SkipReason.valueOf("skipped.segmented"));
			}
			logDailyLimitReached("B_C_Maximum_daily_backup_size_ignored");
		}
		return Result.createSuccess(true);
	}

	void logDailyLimitReached(String messageKey) {
		if (this.limitReached) {
			return;
		}
		this.logger.logWarning(Shortcuts.$L(messageKey,
			new Object[]{this.segmentSize}));

		this.logger.flush();
		// This is set after the first warning, so only one limit message is logged per instance,
		// whichever key triggers it first.
		this.limitReached = true;
	}
}
