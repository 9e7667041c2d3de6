/*
 * Runs the selection phase of a backup. It performs the pre-backup check, a write-status check on
 * server edition, and then the selection processor, which produces BackupProcessStats. calculate
 * returns those stats on success. On any failure it translates the error stored in the shared
 * BackupProcessState, logs limit warnings or errors, notifies the failure handler and returns
 * null. Listeners registered on this step are lent to the selection processor while it runs, and
 * an interrupt is passed to the interrupt handler, with the failure reported from a separate
 * thread.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentservice.backup.indexing.BackupSelectionProcessor;
import com.jalvelio.agentservice.backup.indexing.BackupSelectionProcessorResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects files for backup by processing user selection.
 *
 * @see BackupProcessSelectionStep
 */
public class BackupProcessSelectionStepImpl implements BackupProcessSelectionStep {
    private static final Logger log = Logger.getLogger(BackupProcessSelectionStepImpl.class);

    private final BackupProcessPreBackupCheck preBackupCheck;
    private final BackupProcessState state;
    private final BackupSelectionProcessor selectionProcessor;
    private final BackupProcessLimitLogger limitLogger;
    private final BackupAnalysisI backupAnalysis;
    private final BackupFailureHandler backupFailureHandler;
    private final BackupFolderWriteStatusCheck writeStatusCheck;
    private final BackupInterruptHandler interruptHandler;

    public BackupProcessSelectionStepImpl(BackupProcessPreBackupCheck preBackupCheck,
                                          BackupProcessState state,
                                          BackupSelectionProcessor selectionProcessor,
                                          BackupProcessLimitLogger limitLogger,
                                          BackupAnalysisI backupAnalysis,
                                          BackupFailureHandler backupFailureHandler,
                                          BackupFolderWriteStatusCheck writeStatusCheck,
                                          BackupInterruptHandler interruptHandler) {
        this.preBackupCheck = preBackupCheck;
        this.state = state;
        this.selectionProcessor = selectionProcessor;
        this.limitLogger = limitLogger;
        this.backupAnalysis = backupAnalysis;
        this.backupFailureHandler = backupFailureHandler;
        this.interruptHandler = interruptHandler;
        this.writeStatusCheck = writeStatusCheck;
    }

    /**
     * Listeners registered here are attached to the selection processor during calculate.
     */
    private final List<BackupProgressListener> progressListeners = new ArrayList<>();

    @Override
    public void addProgressListener(BackupProgressListener progressListener) {
        this.progressListeners.add(progressListener);
    }

    @Override
    public void removeProgressListener(BackupProgressListener progressListener) {
        this.progressListeners.remove(progressListener);
    }

    private void raiseProgressEvent(int progressEventCode) {
        for (BackupProgressListener progressListener : this.progressListeners) {
            progressListener.onProgressEvent(progressEventCode);
        }
    }

    /**
     * Collects files for backup by processing user selection.
     *
     * @return stats, or null if process should abort
     */
    @Override
    public BackupProcessStats calculate() {
        BackupProcessStats procStats;

        try {
            boolean failBackup = false;
            // ---------------------------------------------------
            // Check pre-backup conditions
            boolean preBackupCheckPassed = this.preBackupCheck.check();
            if (!preBackupCheckPassed) {
                failBackup = true;
            }
            if (log.isDebugEnabled()) log.debug("start: check 1 - " + !failBackup);

            // check the backup folder write lock (server edition only)
            if (Manager.isServerEdition() && !writeStatusCheck.check()) {
                this.state.setError(-33);
                failBackup = true;
            }
            if (log.isDebugEnabled()) log.debug("start: check 2 - " + !failBackup);

            procStats = null;
            // Selection runs only when both checks passed, so procStats stays null otherwise.
            if (!failBackup) {
                // process source selection
                try {
                    // Listeners are attached just before process and detached in finally, so none
                    // stay registered on the processor after this step returns or throws.
                    for (BackupProgressListener progressListener : this.progressListeners) {
                        this.selectionProcessor.addProgressListener(progressListener);
                    }
                    BackupSelectionProcessorResult selectionResult = this.selectionProcessor.process();
                    // A failure reported in the result takes the same path as a failed check, and
                    // its stats are then not returned.
                    failBackup = selectionResult.isBackupFailed();
                    procStats = selectionResult.getProcStats();
                } finally {
                    for (BackupProgressListener progressListener : this.progressListeners) {
                        this.selectionProcessor.removeProgressListener(progressListener);
                    }
                }
            }

            if (log.isDebugEnabled()) log.debug("start: check 3 - " + !failBackup);
            // Success returns the processor's stats. The code after this block is the failure
            // path: it translates the state's error code, logs limit warnings or errors with the
            // state passed as both arguments, and calls notifyFailure(false) on this thread.
            if (!failBackup) {
                return procStats;
            }

            // At this point something is wrong so stop the backup process
            this.backupAnalysis.translateError(this.state.getError());
            this.limitLogger.logLimitWarningsOrErrors(this.state, this.state);
            this.backupFailureHandler.notifyFailure(false);
            return null;
        } catch (InterruptedException ie) {
            log.debug("Backup process selection step interrupted.", ie);
            this.interruptHandler.handleInterrupt();
            // notifyFailure(true) runs on a new thread named BackupProcessSelectionStepImpl, so
            // this method returns null without waiting for it. An interrupt of that thread is only
            // logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        backupFailureHandler.notifyFailure(true);
                    } catch (InterruptedException e) {
                        log.debug("Notify failure interrupted.", e);
                    }
                }
            }, "BackupProcessSelectionStepImpl").start();
            return null;
        }
    }
}
