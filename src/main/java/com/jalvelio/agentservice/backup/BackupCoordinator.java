/*
 * run wraps runBackup: a RuntimeException or Error is logged, recorded as error -3 and rethrown.
 * runBackup fills the shared BackupProcessState (stats, index model, snapshot folder, error) and
 * then drives the segment coordinator. The initialiser, process logger, segment coordinator and
 * interrupt handler must all be set through their setters before run, because runBackup uses them
 * without null checks. Cancelling, through cancel or a thread interrupt, is checked between
 * segments. The interruption token must be set before interruptBackup can be used.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupCallback;
import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.CurrentEntryListener;
import com.jalvelio.agentframework.backup.InterruptionToken;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.indexing.IndexingListener;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.vss.VssContext;

import java.util.Collection;
import java.util.Date;
import java.util.Properties;

/**
 * Runs one backup (bean "backupProcessor" of the backup context): initialises it (a disk snapshot gets its folder),
 * logs its start and processes segments until the backup set is done, failed or interrupted. It passes the steps'
 * progress events on as backup events (the backup end is event 0), and it is the backup's {@link BackupProcessor}
 * for the plug-ins.
 */
public class BackupCoordinator implements BackupProcessor, Runnable, RestartableBackupProcessTimer, BackupProgressListener,
		BackupCallback, CurrentEntryListener {

	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(BackupCoordinator.class);

	/** The error of a backup that could not start. */
	private static final int ERROR_NOT_STARTED = -30;

	/** The error of a backup stopped by an unexpected exception. */
	private static final int ERROR_FAILED = -3;

	private final Logger logger;
	private final BackupSetI backupSet;
	private final BackupProcessState state;
	private final BackupEventDispatcher eventDispatcher;
	private final BackupAnalysisI backupAnalysis;
	private final VssContext vssContext;
	private final SelectionIndexerI selectionIndexer;
	private final IndexModel indexModel;
	private final Collection<IndexingListener> indexingListeners;
	private final Progress currentProgress;
	private final BackupTarget backupTarget;
	private final UserSettings userSettings;
	private final Properties accountSettings;

	private BackupProcessInitialiser initialiser;
	private BackupProcessLogger processLogger;
	private BackupSegmentCoordinator segmentCoordinator;
	private BackupInterruptHandler interruptHandler;

	/**
	 * Volatile because interruptBackup may be called from another thread than the one that sets
	 * it.
	 */
	private volatile InterruptionToken interruptionToken;
	/**
	 * Volatile so that a cancel from another thread is seen by the segment loop at its next check.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the construction time until runBackup calls restart, which replaces it with the run's
	 * start.
	 */
	private volatile Date startDate = new Date();

	public BackupCoordinator(Logger logger, BackupSetI backupSet, BackupProcessState state,
			BackupEventDispatcher eventDispatcher, BackupAnalysisI backupAnalysis, VssContext vssContext,
			SelectionIndexerI selectionIndexer, IndexModel indexModel, Collection<IndexingListener> indexingListeners,
			Progress currentProgress, BackupTarget backupTarget, UserSettings userSettings, Properties accountSettings) {
		this.logger = logger;
		this.backupSet = backupSet;
		this.state = state;
		this.eventDispatcher = eventDispatcher;
		this.backupAnalysis = backupAnalysis;
		this.vssContext = vssContext;
		this.selectionIndexer = selectionIndexer;
		this.indexModel = indexModel;
		this.indexingListeners = indexingListeners;
		this.currentProgress = currentProgress;
		this.backupTarget = backupTarget;
		this.userSettings = userSettings;
		this.accountSettings = accountSettings;
	}

	public void setInitialiser(BackupProcessInitialiser initialiser) {
		this.initialiser = initialiser;
	}

	public void setProcessLogger(BackupProcessLogger processLogger) {
		this.processLogger = processLogger;
	}

	public void setSegmentCoordinator(BackupSegmentCoordinator segmentCoordinator) {
		this.segmentCoordinator = segmentCoordinator;
	}

	public void setInterruptHandler(BackupInterruptHandler interruptHandler) {
		this.interruptHandler = interruptHandler;
	}

	@Override
	public void run() {
		try {
			runBackup();
		} catch (RuntimeException | Error e) {
			// The failure goes to both logs and into the shared state before the rethrow, so
			// getError reports -3 even though the exception leaves the thread.
			logger.logError("Backup of " + backupSet.getName() + " failed: " + e, e);
			logger.prlogErr("Backup of " + backupSet.getName() + " failed: " + e);
			state.setError(ERROR_FAILED);
			throw e;
		}
	}

	private void runBackup() {
		restart();
		BackupStats stats = new BackupStats();
		stats.backupAnalysis = backupAnalysis;
		state.setBackupStats(stats);
		state.setIndexModel(indexModel);
		// Only a snapshot target gets a backup folder, built from the account settings and the
		// disk backup path setting.
		if (backupTarget.isSnapshot())
			state.setBackupDir(BackupProcessUtils.makeSnapshotDir(accountSettings,
					UserSetting.DR_DISK_BACKUP_PATH.getString(userSettings)));
		// If initialisation fails, the run ends with error -30 before the start is logged or this
		// is registered as a listener. No end event 0 is fired in that case.
		if (!initialiser.initialise()) {
			state.setError(ERROR_NOT_STARTED);
			return;
		}
		processLogger.logBackupStarted();
		// Registered just before the loop and removed in finally, so step events are passed on
		// only while segments run.
		segmentCoordinator.addProgressListener(this);
		try {
			BackupSegmentResult result = segmentCoordinator.processSegment();
			// Cancelling is checked only between segments, so a running segment finishes first.
			// For example, after Continue, Continue and then a cancel, the third processSegment is
			// not called.
			while (result == BackupSegmentResult.Continue && !isCancelled()) {
				result = segmentCoordinator.processSegment();
			}
			// The interrupt handler runs only for a cancel or a thread interrupt, not when a
			// segment returns a result other than Continue.
			if (isCancelled())
				interruptHandler.handleInterrupt();
			log.info("Backup of " + backupSet.getName() + " ended: " + result + ", error " + state.getError());
		} finally {
			segmentCoordinator.removeProgressListener(this);
			// The end event 0 fires even when processSegment throws, after this has been removed
			// as listener.
			eventDispatcher.fireProgressEvent(new BackupEvent(this, 0, backupSet));
		}
	}

	private boolean isCancelled() {
		// isInterrupted leaves the thread's interrupt flag set for the code that runs later.
		return cancelled || Thread.currentThread().isInterrupted();
	}

	/** Stops the backup after the running step (the backup thread is interrupted as well). */
	public void cancel() {
		cancelled = true;
	}

	/** The message logged when the backup stops on an interruption. */
	public void setInterruptMessage(String message) {
		interruptHandler.setInterruptMessage(message);
	}

	/** Passes a step's progress event on to the backup event listeners. */
	@Override
	public void onProgressEvent(int eventId) {
		eventDispatcher.fireProgressEvent(new BackupEvent(this, eventId, backupSet));
	}

	@Override
	public Date getStartDate() {
		return startDate;
	}

	@Override
	public void restart() {
		startDate = new Date();
	}

	/** The backup dialled its connection, so it hangs up when done. */
	@Override
	public boolean shouldCloseConnection() {
		return true;
	}

	/** Shows the file being backed up. */
	@Override
	public void currentEntry(String path) {
		currentProgress.setMessage(path);
	}

	@Override
	public BackupStats getBackupStats() {
		return state.getBackupStats();
	}

	@Override
	public int getError() {
		return state.getError();
	}

	@Override
	public IndexModel getIndexModel() {
		return indexModel;
	}

	@Override
	public Collection<IndexingListener> getIndexingObservable() {
		return indexingListeners;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public ResourcePostBackupDiffHandler getPostBackupIndexUpdater() {
		return state.getPostBackupIndexUpdater();
	}

	@Override
	public VssContext getVssContext() {
		return vssContext;
	}

	@Override
	public void interruptBackup(String reason) {
		// Read once into a local so that the null check and the call use the same token even if
		// setInterruptionToken runs at the same time.
		InterruptionToken token = interruptionToken;
		if (token == null)
			throw new IllegalStateException("The backup is not running");
		token.interrupt(reason);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerIndexOperation(Operation<?> operation) {
		selectionIndexer.registerIndexOperation((Operation<Sqlite2SelectionIndexingStore>) operation);
	}

	@Override
	public void setInterruptionToken(InterruptionToken token) {
		this.interruptionToken = token;
	}
}
