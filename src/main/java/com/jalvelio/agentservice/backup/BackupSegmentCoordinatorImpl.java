/*
 * Runs one segment of a backup and tells the caller whether to stop, run another segment, or
 * finish. A selection step first produces the segment's stats. The code then either runs a status
 * check, or runs a scheduled wait followed by a transfer. Errors are then translated and reported,
 * time statistics and limit warnings are updated, and the summary is logged. The shared
 * BackupProcessState carries the error code and stats between the steps. Registered progress
 * listeners are attached to each step only while that step runs.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.summary.BackupProcessBackupSummaryLogger;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupSegmentCoordinatorImpl implements BackupSegmentCoordinator {
	private static final Logger log = Logger.getLogger(BackupSegmentCoordinatorImpl.class);
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;
	private final UserSettings userSettings;
	private final BackupTarget backupTarget;
	private final BackupProcessState state;
	/**
	 * A plain list, so the same listener added twice is kept twice, and each removal drops only
	 * one occurrence.
	 */
	private final List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();
	private final BackupProcessBackupSummaryLogger summaryLogger;
	private final BackupProcessLimitLogger limitLogger;
	private final BackupAnalysisI backupAnalysis;
	private final BackupFailureHandler backupFailureHandler;
	private final BackupProcessSelectionStep selectionStep;
	private final BackupProcessScheduledWaitStep scheduledWaitStep;
	private final BackupProcessTransferStep transferStep;
	private final BackupTimeStatisticsUpdater timeStatisticsUpdater;
	private final BackupSegmentStatusCheck statusCheck;
	private final BackupInterruptHandler interruptHandler;

	public BackupSegmentCoordinatorImpl(
		com.jalvelio.agentframework.logging.Logger logger,
		MessageBundle logMessages,
		UserSettings userSettings,
		BackupTarget backupTarget,
		BackupProcessState state,
		BackupProcessBackupSummaryLogger summaryLogger,
		BackupProcessLimitLogger limitLogger,
		BackupAnalysisI backupAnalysis,
		BackupFailureHandler backupFailureHandler,
		BackupProcessSelectionStep selectionStep,
		BackupProcessScheduledWaitStep scheduledWaitStep,
		BackupProcessTransferStep transferStep,
		BackupTimeStatisticsUpdater timeStatisticsUpdater,
		BackupSegmentStatusCheck statusCheck,
		BackupInterruptHandler interruptHandler
	) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
		this.backupTarget = backupTarget;
		this.state = state;
		this.summaryLogger = summaryLogger;
		this.limitLogger = limitLogger;
		this.backupAnalysis = backupAnalysis;
		this.backupFailureHandler = backupFailureHandler;
		this.interruptHandler = interruptHandler;
		this.selectionStep = selectionStep;
		this.scheduledWaitStep = scheduledWaitStep;
		this.transferStep = transferStep;
		this.timeStatisticsUpdater = timeStatisticsUpdater;
		this.statusCheck = statusCheck;
	}

	@Override
	public void addProgressListener(BackupProgressListener listener) {
		progressListeners.add(listener);
	}

	@Override
	public void removeProgressListener(BackupProgressListener listener) {
		progressListeners.remove(listener);
	}

	@Override
	public BackupSegmentResult processSegment() {
		log.debug("start: process segment");
		BackupProcessStats stats = performSelectionStep();
		// A null result from selection ends the segment before any connection is attempted.
		if(stats == null) {
			return BackupSegmentResult.Stop;
		}
		System.gc();
		Thread.yield();
		log.debug("start: garbage collection called and thread yielded");

		//check if we need to connect to server;
		boolean alwaysConnect = UserSetting.BACKUP_ALWAYS_CONNECT.getBoolean(userSettings);
		// The server path is taken only when no error or problem has been recorded and there is
		// either data to transfer or the always-connect setting is on. For example, with no
		// transfer needed, always-connect on, error 0 and no problem, the code waits and then
		// transfers.
		if((!stats.isTransferNeeded() && !alwaysConnect) ||
			state.getError() != 0 || stats.problem != null
		) {
			statusCheck.check(state, stats);
		} else {
			boolean scheduledWaitSuccess = performScheduledWaitStep();
			if(!scheduledWaitSuccess) {
				return BackupSegmentResult.Stop;
			}
			// Checked between the wait and the transfer so that an interrupt during a long wait
			// does not start a transfer; isInterrupted leaves the flag set.
			if(Thread.currentThread().isInterrupted()) {
				interruptHandler.handleInterrupt();
				return BackupSegmentResult.Stop;
			}
			boolean transferSuccess = performTransferStep();
			if(!transferSuccess) {
				return BackupSegmentResult.Stop;
			}
		}

		// Re-read here because the status check or the transfer may have set the error code.
		if(state.getError() != 0 || stats.problem != null) {
			try {
				backupAnalysis.translateError(state.getError());
				backupFailureHandler.notifyFailure(false);
			} catch(InterruptedException e) {
				log.debug("Backup segment coordinator interrupted.", e);
				interruptHandler.handleInterrupt();
			}
		}
		timeStatisticsUpdater.updateTimeStatistics(state, stats);
		limitLogger.logLimitWarningsOrErrors(state, state);

		// A nonzero error still counts as a logged segment when a bypass connection succeeded,
		// unless the error is -2. For example, error -5 with a successful bypass logs the summary,
		// while error -2 always returns Stop.
		if(state.getError() == 0 ||
			(
				state.getError() != -2 &&
				state.isBypassConnection() &&
				state.isBypassSuccess()
			)
		) {
			summaryLogger.logBackupSummary(state.getBackupStats().isSegmentedBackup(), state);
		} else {
			return BackupSegmentResult.Stop;
		}

		//check if this is a segmented loop backup...
		boolean segmentedLoop = UserSetting.BACKUP_SEGMENTED_LOOP.getBoolean(userSettings);
		boolean segmentedMaster = UserSetting.BACKUP_SEGMENTED_BACKUP.getBoolean(userSettings);
		// Looping only applies when the loop setting, the segmented setting and the run's own
		// segmented flag are all true.
		if(segmentedLoop && segmentedMaster && state.getBackupStats().isSegmentedBackup()) {
			// Zero skipped items means the final part is done, so the per-segment stats are
			// replaced by the accumulated summary and logged as one non-segmented backup.
			if(state.getBackupStats().skippedDueToSegmented == 0) {
				//segmented backup is complete; add final counter values
				state.setBackupStats(state.getSegmentedStatsSummary());
				summaryLogger.logBackupSummary(false, state);
				return BackupSegmentResult.Success;
			} else {
				//we have to continue the segmented backup... so make another backup.
				logger.logInfo(logMessages.getString(
					"B_P_Next_part_of_segmented_backup"));
				logger.prlog(logMessages.getString(
					"B_P_Next_part_of_segmented_backup"));
				// A snapshot target gets a fresh directory from the disk-recovery path before the
				// next part runs.
				if(backupTarget.isSnapshot()) {
					//dr backup
					String path = UserSetting.DR_DISK_BACKUP_PATH.getString(userSettings);
					File backupDir = BackupProcessUtils.makeSnapshotDir(
						BackupCoreFactory.getAccountSettings(),
						path
					);
					state.setBackupDir(backupDir);
				}
				return BackupSegmentResult.Continue;
			}
		}
		//backup ok...has to be, if we ever get here
		return BackupSegmentResult.Success;
	}

	/**
	 * Forwards the listeners to the step only for the length of calculate; the finally block
	 * detaches them even if calculate throws, so they are not left on the step for later segments.
	 */
	private boolean performScheduledWaitStep() {
		boolean scheduledWaitSuccess;
		try {
			for(BackupProgressListener progressListener : progressListeners) {
				scheduledWaitStep.addProgressListener(progressListener);
			}
			scheduledWaitSuccess = scheduledWaitStep.calculate();
		} finally {
			for(BackupProgressListener progressListener : progressListeners) {
				scheduledWaitStep.removeProgressListener(progressListener);
			}
		}
		return scheduledWaitSuccess;
	}

	/**
	 * Same attach-then-detach pattern as the wait step; the stats returned may be null, which
	 * processSegment treats as Stop.
	 */
	private BackupProcessStats performSelectionStep() {
		try {
			for(BackupProgressListener progressListener : progressListeners) {
				selectionStep.addProgressListener(progressListener);
			}
			return selectionStep.calculate();
		} finally {
			for(BackupProgressListener progressListener : progressListeners) {
				selectionStep.removeProgressListener(progressListener);
			}
		}
	}

	/**
	 * Same pattern; a false result makes processSegment return Stop before any error reporting.
	 */
	private boolean performTransferStep() {
		try {
			for(BackupProgressListener progressListener : progressListeners) {
				transferStep.addProgressListener(progressListener);
			}
			return transferStep.calculate();
		} finally {
			for(BackupProgressListener progressListener : progressListeners) {
				transferStep.removeProgressListener(progressListener);
			}
		}
	}
}
