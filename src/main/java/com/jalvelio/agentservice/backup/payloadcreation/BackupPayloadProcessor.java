/*
 * Runs the payload-creation phase of a backup and copies its results into the run-wide statistics.
 * process sets up progress reporting, builds a DefaultBackupPayloadCreator through
 * getBackupCreatorInstance and createPayloadCreator, configures it and calls createPayload. It
 * then copies the creator's counters into BackupStats and process state, calls checkForSegmented,
 * and for snapshot targets may call verifySnapshot. IO and backup failures come back as returned
 * stats with problem set, while interruption is thrown as InterruptedException. Progress listeners
 * receive fixed event ids before and after the phase.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.backup.BackupCallback;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupthrottle.CachedSpeedLimitProvider;
import com.jalvelio.agentframework.backupthrottle.SpeedLimitProvider;
import com.jalvelio.agentframework.backupthrottle.ThrottleModelSpeedLimitProvider;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.BackupProgressListener;
import com.jalvelio.agentservice.backup.BackupTarget;
import com.jalvelio.agentservice.backup.PhaseDescriptor;
import com.jalvelio.agentservice.backup.WritableDiskCheckImpl;
import com.jalvelio.agentservice.backup.backgroundtx.DispatchingPayloadDeleteRuleProvider;
import com.jalvelio.agentservice.backup.backgroundtx.PayloadDeleteRuleProvider;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryController;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.LockedExceptionCheck;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.filesystem.FileSystem;
import com.jalvelio.agentservice.snapshotbackup.verifier.SnapshotVerifier;
import com.jalvelio.util.stream.DelegatingProgress;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.SplitProgress;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.vss.VssContext;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates the backup payload and updates the backup statistics.
 *
 */
public class BackupPayloadProcessor {

    /**
     * Class-level log4j logger, used here only for debug tracing in checkForSegmented; user-facing
     * messages go through the framework logger field.
     */
    private static final Logger log = Logger.getLogger(BackupPayloadProcessor.class);

    /**
     * Run-wide statistics that process fills from the creator's result; checkForSegmented works on
     * state.getBackupStats() rather than this field.
     */
    private final BackupStats backupStats;
    private final BackupProcessState state;
    private final IndexModel indexModel;
    private final IsMandatoryCheck mandatoryCheck;
    private final BackupSetI backupSet;
    private final UserSettingsManager userSettingsManager;
    private final List<BackupProgressListener> progressListeners;
    private final BackupAnalysisI backupAnalysis;
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final MessageBundle resMessages;
    /**
     * Its delegate is switched to payloadProgress while the payload is built, so updates on the
     * total progress land on the payload progress.
     */
    private final DelegatingProgress totalProgress;
    private final SplitProgress payloadProgress;
    /**
     * Handed to the creator next to payloadProgress.
     */
    private final Progress currentProgress;
    private final VssContext vssContext;
    private final BackupTarget backupTarget;
    private final BackupCallback backupCallback;
    private final BackupEventDispatcher backupProcessManager;
    private final BackupProcessor backupProcessor;
    private final FileSystem fileSystem;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamProvider dataPackStreamProvider;
    private final DataPackStreamBuilderFactory dataPackStreamBuilderFactory;
    private final PayloadRetryController payloadRetryController;
    private final Settings settings;

    /**
     * Not final because process replaces it with the object returned by createPayload;
     * onBackupProcessError writes the problem into whichever object it holds at that moment.
     */
    private BackupProcessStats stats;
    private final RunContextI runContext;
    private final DisplayNameResolver displayNameResolver;
    private final FileCache fileCache;
    private final LockedExceptionCheck diffUtil;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;
    private final WritableDiskCheckImpl writableDiskCheck;
    private final IndexingEventDispatcher indexingEventDispatcher;
    private final SnapshotVerifier snapshotVerifier;

    /**
     * Only stores collaborators; no work starts until process is called.
     */
    public BackupPayloadProcessor(BackupStats backupStats, BackupProcessState state, IndexModel indexModel,
            IsMandatoryCheck mandatoryCheck, BackupSetI backupSet, UserSettingsManager userSettingsManager,
            List<BackupProgressListener> progressListeners, BackupCallback backupCallback,
            BackupTarget backupTarget, BackupAnalysisI backupAnalysis,
            com.jalvelio.agentframework.logging.Logger logger, VssContext vssContext,
            MessageBundle logMessages, MessageBundle resMessages, DelegatingProgress totalProgress,
            SplitProgress payloadProgress, Progress currentProgress, BackupEventDispatcher backupProcessManager,
            BackupProcessor backupProcessor, BackupProcessStats stats, FileSystem fileSystem,
            DecoupledStreamProvider decoupledStreamProvider, DataPackStreamProvider dataPackStreamProvider,
            DataPackStreamBuilderFactory dataPackStreamBuilderFactory,
            PayloadRetryController payloadRetryController, Settings settings, RunContextI runContext,
            DisplayNameResolver displayNameResolver, FileCache fileCache, LockedExceptionCheck diffUtil,
            DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider, WritableDiskCheckImpl writableDiskCheck,
            IndexingEventDispatcher indexingEventDispatcher, SnapshotVerifier snapshotVerifier) {
        this.backupStats = backupStats;
        this.state = state;
        this.indexModel = indexModel;
        this.mandatoryCheck = mandatoryCheck;
        this.backupSet = backupSet;
        this.userSettingsManager = userSettingsManager;
        this.progressListeners = progressListeners;
        this.backupCallback = backupCallback;
        this.backupTarget = backupTarget;
        this.backupAnalysis = backupAnalysis;
        this.logger = logger;
        this.vssContext = vssContext;
        this.logMessages = logMessages;
        this.resMessages = resMessages;
        this.totalProgress = totalProgress;
        this.payloadProgress = payloadProgress;
        this.currentProgress = currentProgress;
        this.backupProcessManager = backupProcessManager;
        this.backupProcessor = backupProcessor;
        this.stats = stats;
        this.fileSystem = fileSystem;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.dataPackStreamProvider = dataPackStreamProvider;
        this.dataPackStreamBuilderFactory = dataPackStreamBuilderFactory;
        this.payloadRetryController = payloadRetryController;
        this.settings = settings;
        this.runContext = runContext;
        this.displayNameResolver = displayNameResolver;
        this.fileCache = fileCache;
        this.diffUtil = diffUtil;
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        this.writableDiskCheck = writableDiskCheck;
        this.indexingEventDispatcher = indexingEventDispatcher;
        this.snapshotVerifier = snapshotVerifier;
    }

    /**
     * Runs one payload creation and returns its stats; payloadResultSize is the estimated payload
     * size, used as the progress total when size-based progress is enabled.
     */
    public BackupProcessStats process(long payloadResultSize) throws InterruptedException {
        // Remembered so the total progress can be pointed back at its previous target once the
        // phase has finished.
        final Progress originalProgressDelegate = totalProgress.getDelegate();
        totalProgress.setDelegate(payloadProgress);

        // progress event ids are defined by the progress listeners
        raiseProgressEvent(15);
        // Listeners receive 15 and then 9, in list order, before any payload work starts.
        raiseProgressEvent(9);

        try {
            final boolean streamingBackupEnabled =
                    settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE);

            // In streaming mode (minimize disk usage) no prefix is used; otherwise the prefix is
            // formatted by a PhaseDescriptor built with the arguments 1 and 2.
            final String prefix;
            if (streamingBackupEnabled) {
                prefix = "";
            } else {
                prefix = new PhaseDescriptor(logMessages, 1, 2).formatPrefix();
            }

            ProgressMessageSource messageSource;
            if (settings.getBoolean(UserSetting.BACKUP_PROGRESS_SIZE_ENABLED)) {
                // Chooses the streaming or normal wording and fills in the estimate formatted as a
                // disk size, then writes it to both the progress log and the info log.
                MessageFormat mf = new MessageFormat(logMessages.getString(streamingBackupEnabled
                        ? "STREAMING_BACKUPS_Calculated_at"
                        : "NORMAL_BACKUPS_Calculated_at"));
                String s = mf.format(new Object[] {FormatUtils.formatDiskSize(payloadResultSize)});
                logger.prlog(s);
                logger.logInfo(s);

                messageSource = new ProcessedSpeedMessage(logMessages, payloadProgress, prefix);
                // The estimate becomes the progress total, so processed bytes are reported against
                // it; with a 200 MB estimate, 50 MB processed is a quarter of the total.
                payloadProgress.reset(payloadResultSize);
            } else {
                messageSource = new ProcessedSizeMessage(logMessages, payloadProgress, prefix);
                // no size estimate available, so the progress has no real total
                payloadProgress.reset(Long.MAX_VALUE);
            }

            // In streaming mode the size or speed message is combined with a transfer speed
            // message whose limit comes from the backup throttle model, read through a caching
            // provider.
            if (streamingBackupEnabled) {
                final SpeedLimitProvider speedLimitProvider = new CachedSpeedLimitProvider(
                        new ThrottleModelSpeedLimitProvider(BackupCoreFactory.getBackupThrottleModel()));
                payloadProgress.setMessageSource(new CombinedSpeedMessage(messageSource,
                        new TransferSpeedMessage(logMessages, speedLimitProvider)));
            } else {
                payloadProgress.setMessageSource(messageSource);
            }
            
            // The creator is built with the current stats object; its type of diff handling
            // depends on edition and the finish-compression setting.
            BackupPayloadCreator creator = getBackupCreatorInstance(backupSet.getId(), indexModel, stats, mandatoryCheck);

            // All four setters run before createPayload, so the creator knows the segment mode,
            // the segment size limit, the output directory and whether the target is a snapshot
            // disk.
            creator.setSegmented(settings.getBoolean(UserSetting.BACKUP_SEGMENTED_BACKUP));
            creator.setSegmentSize(settings.getInt(UserSetting.BACKUP_SEGMENT_LIMIT));
            creator.setBackupDir(state.getBackupDir());
            creator.setBackupToDisk(backupTarget.isSnapshot());
            
            // Prepare & build a backup
            stats = creator.createPayload();
            // set the end of the backup creation in backup statistics
            backupStats.backupCreateEnd = System.currentTimeMillis();
            // set the size of the complete backup in the process state
            state.setCompressedBackupSize(stats.compressedBackupSize);
            // Copies the creator's counters into the run-wide stats; removedFiles counts files and
            // directories together, so 3 removed files and 2 removed directories give 5.
            backupStats.newFiles = stats.addedFilesCount;
            backupStats.removedFiles = stats.removedFilesCount + stats.removedDirsCount;
            backupStats.removedUncompressed = stats.removedUncompressedSize;
            backupStats.patchedFiles = stats.patchedFilesCount;
            backupStats.skippedFiles = stats.skippedFilesCount;
            backupStats.skippedDueToSegmented = stats.skippedDueToSegmented;
            backupStats.totalBackupSize = state.getCompressedBackupSize();
    
            backupStats.patchedCompressed = stats.patchedCompressedSize;
            backupStats.patchedUncompressed = stats.patchedUncompressedSize;
            backupStats.patchedNewUncompressed = stats.patchedNewUncompressed;
            backupStats.newCompressed = stats.newCompressedSize;
            backupStats.newUncompressed = stats.newUncompressedSize;
            backupStats.indexFileSize = stats.indexFileSize;
            backupStats.patchedIndexFileSize = stats.patchedIndexFileSize;
            backupStats.backupAnalysis = stats.getBackupAnalysis();
            // Runs after all counters are copied because it adds the run-wide values into the
            // segment summary.
            checkForSegmented();

            // Verification applies only to snapshot targets and only when the disk-backup verify
            // setting is on; otherwise the skip is logged.
            if (backupTarget.isSnapshot()) {
                if (settings.getBoolean(UserSetting.DR_DISK_BACKUP_VERIFY)) {
                    verifySnapshot(state.getBackupDir());
                } else {
                    logger.logInfo(logMessages.getString("SNAPSHOT_VERIFY_Skipped"));
                }
            }
        } catch (final InterruptedIOException ex) {
            // This catch must precede the IOException one because InterruptedIOException is a
            // subclass; in the other order an interrupted write would be reported as a failed
            // backup instead of an interruption. The original exception is kept as the cause.
            InterruptedException interruptedException = new InterruptedException("Payload processor interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (final BackupException be) {
            // BackupException, including a failed snapshot verification, becomes a returned stats
            // object with problem set rather than being rethrown.
            return onBackupProcessError(be);
        } catch (final IOException io) {
            return onBackupProcessError(io);
        }

        // Reached only when the try block completes without an exception; the error returns above
        // leave before this line.
        totalProgress.setDelegate(originalProgressDelegate);
        
        raiseProgressEvent(10);
        // The closing events 10 and then 2 are sent only on this normal path.
        raiseProgressEvent(2);

        // Thread.interrupted also clears the flag, so an interrupt that arrived during creation
        // without raising an exception is turned into an InterruptedException here.
        if (Thread.interrupted()) {
            throw new InterruptedException("Payload processor interrupted.");
        }
        
        return stats;
    }

    /**
     * Logs the error with its stack trace to the regular log and without it to the progress log,
     * stores the exception as stats.problem and adds a fixed analysis key, so the caller gets
     * stats instead of an exception. If createPayload failed, stats is still the object passed to
     * the constructor; if verification failed, it is the creator's result.
     */
    private BackupProcessStats onBackupProcessError(Exception e) {
        logger.logError(logMessages.getString("B_P_Could_Not_Create_Backup") + ' ' + e.getMessage(), e);
        logger.prlogErr(logMessages.getString("B_P_Could_Not_Create_Backup") + ' ' + e.getMessage());
        stats.problem = e;
        backupAnalysis.addException("error.could.not.create.backup");
        return stats;
    }

    /**
     * Checks the written snapshot directory with a key read from the account settings. A false
     * result logs an error, warns about deleting the snapshot and throws BackupException, which
     * process turns into error stats. On interruption the same warning is logged and a new
     * InterruptedException with the original as its cause is thrown.
     */
    private void verifySnapshot(File snapshotDirectory) throws BackupException, InterruptedException {
        try {
            final String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
            if (!snapshotVerifier.verify(snapshotDirectory, encryptionKey)) {
                final String msg = logMessages.getString("SNAPSHOT_VERIFY_Failure");
                logger.prlogErr(msg);
                logDeleteSnapshotWarning(snapshotDirectory);
                throw new BackupException(msg);
            }

            final String msg = logMessages.getString("SNAPSHOT_VERIFY_Success");
            logger.prlog(msg);
            logger.logInfo(msg);
        } catch (final InterruptedException ex) {
            logDeleteSnapshotWarning(snapshotDirectory);
            InterruptedException interruptedException = new InterruptedException("Snapshot verification interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        }
    }

    /**
     * The warning names the snapshot directory and goes to both the progress log and the regular
     * log.
     */
    private void logDeleteSnapshotWarning(File snapshotDirectory) {
        final String msg = MessageFormat.format(logMessages.getString("SNAPSHOT_VERIFY_Delete_snapshot"),
                snapshotDirectory);
        logger.prlogWarn(msg);
        logger.logWarning(msg);
    }

    /**
     * Delivery is synchronous; a listener that throws stops delivery to later listeners and the
     * exception leaves process.
     */
    private void raiseProgressEvent(int eventId) {
        for (BackupProgressListener listener : progressListeners) {
            listener.onProgressEvent(eventId);
        }
    }
    

    /**
     * Called after the payload is created.
     * If a segmented backup starts, it saves the segmented statistic of the first part.
     * If one is already running, it adds the current statistic to the saved one.
     */
    private void checkForSegmented() {
        log.debug("checkForSegmented: start");
        // The BackupStats held by state, which shadows the field of the same name inside this
        // method.
        BackupStats backupStats = state.getBackupStats();
        // First detection of segmentation: the run is not yet marked segmented but files were
        // skipped because of the segment limit. The run is marked segmented and a fresh summary is
        // stored, carrying over the file totals, selection and analysis, with totalBackupSize
        // starting at 0.
        if (!backupStats.isSegmentedBackup()) {
            log.debug("checkForSegmented: is not segmented");
            if (backupStats.skippedDueToSegmented > 0) {
                backupStats.setSegmentedBackup(true);
                backupStats.segmentNumber++;
                BackupStats segmentedStatsSummary = new BackupStats();
                segmentedStatsSummary.setSegmentedBackup(true);
                segmentedStatsSummary.segmentNumber++;
                segmentedStatsSummary.totalBackupSize = 0;
                segmentedStatsSummary.totalFilesFolders = backupStats.totalFilesFolders;
                segmentedStatsSummary.totalSelection = backupStats.totalSelection;
                segmentedStatsSummary.backupAnalysis = backupStats.backupAnalysis;
                state.setSegmentedStatsSummary(segmentedStatsSummary);
            } else {
                // A run that is not segmented and skipped nothing has nothing to accumulate.
                return;
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("checkForSegmented: is segmented");
            }
            // A later segment: the summary stored on the first detection must already be in state,
            // and both segment counters advance together.
            backupStats.segmentNumber++;
            BackupStats segmentedStatsSummary = state.getSegmentedStatsSummary();
            segmentedStatsSummary.segmentNumber++;
        }
        if (log.isDebugEnabled()) {
            log.debug("checkForSegmented: incrementing overall statistics");
        }
        // Adds this segment's counts into the summary; a first segment with totalBackupSize 100
        // makes the summary 0 + 100 = 100, and a following segment of 50 makes it 150.
        BackupStats segmentedStatsSummary = state.getSegmentedStatsSummary();
        segmentedStatsSummary.newFiles += backupStats.newFiles;
        segmentedStatsSummary.removedFiles += backupStats.removedFiles;
        segmentedStatsSummary.removedUncompressed += backupStats.removedUncompressed;
        segmentedStatsSummary.patchedFiles += backupStats.patchedFiles;
        segmentedStatsSummary.totalBackupSize += backupStats.totalBackupSize;
        segmentedStatsSummary.patchedCompressed += backupStats.patchedCompressed;
        segmentedStatsSummary.patchedUncompressed += backupStats.patchedUncompressed;
        segmentedStatsSummary.patchedNewUncompressed += backupStats.patchedNewUncompressed;
        segmentedStatsSummary.newCompressed += backupStats.newCompressed;
        segmentedStatsSummary.newUncompressed += backupStats.newUncompressed;
        segmentedStatsSummary.indexFileSize += backupStats.indexFileSize;
        // Assigned, not added, so the summary holds only the latest segment's skipped count.
        segmentedStatsSummary.skippedFiles = backupStats.skippedFiles;
    }
    
    /**
     * Builds the creator and then tells it which backup set it works for.
     */
    private BackupPayloadCreator getBackupCreatorInstance(BackupSetId id, IndexModel indexModel,
            BackupProcessStats stats, IsMandatoryCheck mandatoryCheck) {
        BackupPayloadCreator backup = getBackupCreatorInstance(indexModel, stats, mandatoryCheck);
        backup.setBackupSet(id);
        return backup;
    }

    private BackupPayloadCreator getBackupCreatorInstance(IndexModel indexModel, BackupProcessStats stats,
            IsMandatoryCheck mandatoryCheck) {
        final SelectionFileSetI selectionSet = BackupCoreFactory.getSelectionSet();
        // Server edition without finish-compression uses the threaded diff handler and the
        // dispatching delete rules; any exception while building is rethrown as a RuntimeException
        // that keeps the cause and its stack trace.
        if (Manager.isServerEdition() && !settings.getBoolean(UserSetting.BACKUP_FINISH_COMPRESSION)) {
            try {
                final boolean useThreadedDiffHandler = true;
                final PayloadDeleteRuleProvider payloadDeleteRuleProvider =
                        new DispatchingPayloadDeleteRuleProvider(settings);
                return createPayloadCreator(indexModel, stats, selectionSet, useThreadedDiffHandler,
                        payloadDeleteRuleProvider, mandatoryCheck);
            } catch (Exception e) {
                final RuntimeException err = new RuntimeException("Failed to load SE BackupCreator", e);
                err.setStackTrace(e.getStackTrace());
                throw err;
            }
        } else {
            // Every other case uses the non-threaded diff handler and no-op delete rules; on
            // server edition this branch means finish-compression is on, which is logged as an
            // info message.
            final boolean useThreadedDiffHandler = false;
            final PayloadDeleteRuleProvider payloadDeleteRuleProvider = new NoOpPayloadDeleteRuleProvider();
            
            if (Manager.isServerEdition()) {
                logger.logInfo(Shortcuts.$L("B_C_Patching_currently_disabled"));
            }
            
            return createPayloadCreator(indexModel, stats, selectionSet, useThreadedDiffHandler,
                    payloadDeleteRuleProvider, mandatoryCheck);
        }
    }

    /**
     * Always builds a DefaultBackupPayloadCreator that shares this processor's state, stats,
     * progress objects and stream providers, so progress it reports reaches payloadProgress and,
     * through the switched delegate, the total progress.
     */
    private BackupPayloadCreator createPayloadCreator(IndexModel indexModel, BackupProcessStats stats,
            SelectionFileSetI selectionSet, boolean useThreadedDiffHandler,
            PayloadDeleteRuleProvider payloadDeleteRuleProvider, IsMandatoryCheck mandatoryCheck) {
        return new DefaultBackupPayloadCreator(
                indexingEventDispatcher, 
                state, 
                indexModel, 
                logger, 
                selectionSet, 
                stats,
                vssContext, 
                userSettingsManager, 
                backupProcessManager, 
                backupProcessor, 
                fileSystem,
                logMessages, 
                resMessages, 
                payloadProgress,
                currentProgress, 
                decoupledStreamProvider, 
                dataPackStreamProvider,
                dataPackStreamBuilderFactory,
                payloadRetryController, 
                useThreadedDiffHandler, 
                payloadDeleteRuleProvider,
                runContext, 
                displayNameResolver, 
                fileCache, 
                diffUtil, 
                deltaBlockAlgorithmProvider,
                writableDiskCheck, 
                backupCallback, 
                mandatoryCheck);
    }

}
