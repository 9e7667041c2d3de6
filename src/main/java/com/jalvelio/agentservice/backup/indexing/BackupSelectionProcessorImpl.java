/*
 * Runs the selection and payload stage of a backup. process either resumes a previously failed
 * backup set from a saved stats file, or builds a fresh selection index, estimates sizes, checks
 * the account size limit and hands off to a payload processor. Results flow through the shared
 * BackupProcessState, which carries the index model, backup directory, backup stats and an integer
 * error code that several steps set and process later inspects. Problems are recorded in
 * BackupProcessStats.problem rather than thrown, while interruption surfaces as
 * InterruptedException. Progress listeners registered here get stage events and are also passed to
 * the payload processor.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.index.indexing.SelectionIndexingResult;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.BackupProcessUtils;
import com.jalvelio.agentservice.backup.BackupProgressListener;
import com.jalvelio.agentservice.backup.BackupType;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.payloadcreation.BackupPayloadProcessor;
import com.jalvelio.agentservice.backup.payloadcreation.BackupPayloadProcessorFactory;
import com.jalvelio.agentservice.backup.payloadcreation.ComsumablePayloadProvider;
import com.jalvelio.agentservice.backup.payloadcreation.EncryptedOutputStreamCreator;
import com.jalvelio.agentservice.backup.tobackup.BinaryPatchCacheTarget;
import com.jalvelio.agentservice.backup.tobackup.DeltaPatchCacheTarget;
import com.jalvelio.agentservice.indexdb.payloadsize.PayloadResultSizeEstimation;
import com.jalvelio.agentservice.indexdb.payloadsize.PayloadSizeFunction;
import com.jalvelio.agentservice.indexdb.payloadsize.PayloadSizeFunctionCalculator;
import com.jalvelio.agentservice.indexdb.payloadsize.TotalSelectionSizeEstimation;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;
import com.jalvelio.agentservice.settings.MandatoryFilesPersist;
import com.jalvelio.agentservice.spcomms.backup.UserSettingsRequest;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.text.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the {@link BackupSelectionProcessor} interface. Builds the selection index
 * (or resumes a failed backup set) and processes the backup payload.
 */
public class BackupSelectionProcessorImpl implements BackupSelectionProcessor {
    private static final Logger log = Logger.getLogger(BackupSelectionProcessorImpl.class);
    /**
     * Framework logger handed to the index model, the selection indexer and the account server
     * command; separate from the log4j debug logger above.
     */
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final UserSettings userSettings;
    private final BackupType backupType;
    private final BackupSetId backupSetId;
    private final BackupSetManagerI backupSetManager;
    private final Progress totalProgress;
    private final Progress currentProgress;
    /**
     * Shared per-run state: read for the index model, backup directory and stats, and written with
     * the selection result, payload, patch cache targets, mandatory files and error code.
     */
    private final BackupProcessState state;
    private final SelectionIndexerI selectionIndexer;
    private final BackupAnalysisI backupAnalysis;
    private final UserSettingsManager userSettingsManager;
    private final BackupPayloadProcessorFactory backupPayloadProcessorFactory;
    private final Settings effectiveSettings;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;
    /**
     * Plain ArrayList: adding or removing a listener while raiseProgressEvent iterates would throw
     * ConcurrentModificationException. The same list object is handed to the payload processor
     * factory.
     */
    private List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();

    public BackupSelectionProcessorImpl(
            final com.jalvelio.agentframework.logging.Logger logger,
            final MessageBundle logMessages,
            final BackupType backupType,
            final BackupSetId backupSetId,
            final BackupSetManagerI backupSetManager,
            final Progress totalProgress,
            final Progress currentProgress,
            final BackupProcessState state,
            final SelectionIndexerI selectionIndexer,
            final BackupAnalysisI backupAnalysis,
            final UserSettingsManager userSettingsManager,
            final BackupPayloadProcessorFactory backupPayloadProcessorFactory,
            final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider
    ) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.backupType = backupType;
        this.backupSetId = backupSetId;
        this.backupSetManager = backupSetManager;
        this.totalProgress = totalProgress;
        this.currentProgress = currentProgress;
        this.state = state;
        this.selectionIndexer = selectionIndexer;
        this.backupAnalysis = backupAnalysis;
        this.userSettingsManager = userSettingsManager;
        this.backupPayloadProcessorFactory = backupPayloadProcessorFactory;
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        // Both settings objects are fetched once here; the user settings are later changed and
        // saved through the manager during process.
        this.userSettings = userSettingsManager.getUserSettings();
        this.effectiveSettings = userSettingsManager.getEffectiveSettings();
    }

    @Override
    public void addProgressListener(final BackupProgressListener listener) {
        progressListeners.add(listener);
    }

    @Override
    public void removeProgressListener(final BackupProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Notifies listeners in registration order; this class raises 1 when selection starts and 21
     * once the indexing store is prepared.
     */
    private void raiseProgressEvent(final int eventId) {
        for (final BackupProgressListener listener : progressListeners) {
            listener.onProgressEvent(eventId);
        }
    }

    /**
     * Chooses between resume and fresh selection and turns the outcome into a failure flag. Resume
     * is tried only when retry is enabled, a last-created time is stored and the run is not
     * scheduled. A resume problem with a nonzero error ends the run as failed, while a resume
     * problem with error 0 falls through to a fresh selection.
     */
    @Override
    public BackupSelectionProcessorResult process() throws InterruptedException {
        boolean failBackup = false;

        BackupProcessStats procStats = null;
        // A stored value of -1 means no backup has been created since the markers were last
        // cleared; any other value is epoch milliseconds.
        final Long lastBackuptimeLong = UserSetting.BACKUP_LAST_CREATED.getValue(
                userSettings, Long.class);
        Date lastBackup = null;
        if (lastBackuptimeLong != -1L)
            lastBackup = new Date(lastBackuptimeLong);

        if (UserSetting.BACKUP_RETRY_FAILED.getBoolean(userSettings) && lastBackup != null
                && !backupType.isScheduled()) {
            procStats = resumeBackupSet();
            if (procStats.problem != null && state.getError() != 0) {
                return new BackupSelectionProcessorResultImpl(true, procStats);
            }
        }

        if (procStats == null || (procStats.problem != null)) {
            // Clearing and saving the resume markers before selecting means that if this run stops
            // part way, the next run finds -1 and does not try to resume.
            UserSetting.BACKUP_LAST_CREATED.setValue(userSettings, -1L);
            UserSetting.BACKUP_RETRY_FAILED.setValue(userSettings, null);

            BackupProcessUtils.saveUserSettings(userSettingsManager, logger, state);

            procStats = processSelection();

            // Only a clean result that still needs a transfer records the creation time and saves
            // settings plus stats.obj, which a later resume loads. A clean result with no transfer
            // needed records nothing and is not a failure.
            if (procStats.problem == null && state.getError() == 0 && procStats.isTransferNeeded()) {
                UserSetting.BACKUP_LAST_CREATED.setValue(
                        userSettings, Long.toString(new Date().getTime()));
                if (!saveBackupStats()) {
                    failBackup = false;
                }
            } else if (procStats.problem != null || state.getError() != 0) {
                // A problem or nonzero error fails the backup; an error already set by a step,
                // such as -25 from the size check, is kept.
                failBackup = true;
                if (state.getError() == 0) {
                    // Used only when no step set an error; replaced by -21 when the problem's text
                    // contains "crypto".
                    state.setError(-30);
                    if (procStats.problem != null
                            && procStats.problem.toString().contains("crypto")) {
                        state.setError(-21);
                    }
                }
            }
        }
        return new BackupSelectionProcessorResultImpl(failBackup, procStats);
    }

    /**
     * Rebuilds enough state to continue a failed backup set without reselecting: loads stats.obj
     * from the state directory and recreates the payload and both patch cache targets in the
     * backup directory, then applies the size check. Any exception while loading becomes
     * procStats.problem.
     */
    private BackupProcessStats resumeBackupSet() throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("resumeBackupSet: start");
        }
        logger.logInfo("Retrying failed backup set");
        final BackupProcessStats procStats = new BackupProcessStats();
        procStats.backupAnalysis = backupAnalysis;
        procStats.changeDetected = true;

        // selection processing is skipped on resume, so an empty selection result is created
        final SelectionStats selectionStats = new SelectionStats();
        state.setSelectionIndexingResult(new DefaultSelectionIndexingResult(
                (IndexDatabase) state.getIndexModel(), selectionStats));

        try {
            final BackupStats backupStats = (BackupStats) BackupUtils.loadObject(new File(
                Files.getStateDir(), "stats.obj"));
            state.setBackupStats(backupStats);
            state.setPayload(new ComsumablePayloadProvider(logger, null, state.getBackupDir(),
                effectiveSettings, new EncryptedOutputStreamCreator()).getPayload());

            state.setDeltaPatchTemporaryCacheTarget(new DeltaPatchCacheTarget(
                logMessages, state.getBackupDir(),
                deltaBlockAlgorithmProvider.getFootprintsCalculator()));
            state.setBinaryPatchTemporaryCacheTarget(new BinaryPatchCacheTarget(
                logMessages, state.getBackupDir()));

            // Backup start is reset to now, truncated to whole seconds, and the saved total size
            // is copied into the empty selection stats so later consumers see the resumed size.
            backupStats.backupStart = getCurrentTime();
            selectionStats.setTotalBackupSize(backupStats.totalBackupSize);

        } catch (final Exception se) {
            final String msg = "Could not resume backup";
            logger.logError(msg, se);
            logger.prlogErr(msg);
            procStats.problem = se;
            backupAnalysis.addException("error.could.not.resume.backup");
        }

        // The size check runs only when loading succeeded; going over the limit also notifies the
        // account server and sets error -25, so process returns a failed result without
        // reselecting.
        if (procStats.problem == null && !isSizeOk()) {
            procStats.problem = new Exception("Backup size exceeds the account limit");
        }

        return procStats;
    }


    /**
     * Checks the backup size against the limit for the account. If the size exceeds the limit
     * and the hard limit, the account server is notified.
     *
     * @return true if successful; false if the backup should be aborted
     */
    private boolean isSizeOk() throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("isSizeOk: start");
        }
        // Account limit, treated as megabytes by the comparison below.
        final int bklimit = UserSetting.BACKUP_ACCOUNT_LIMIT.getInt(userSettings);
        long totalProtected = state.getBackupStats().getTotalProtectedSize();
        // The protected size is reset to 0 at the start of each fresh selection and set only after
        // payload processing, so a zero value falls back to the selection size.
        if (totalProtected == 0) {
            // use total selection size instead
            totalProtected = state.getBackupStats().totalSelection;
        }
        // With a limit of 100, totals above 100 * 1048576 = 104,857,600 bytes are over. The long
        // literal makes the product a long, so large limits do not overflow int.
        if (totalProtected > bklimit * 1048576L) {
            //use the BACKUP_ACCOUNT_HARD_LIMIT setting
            final String hardlimitStr = UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.getString(
                    userSettings);
            if (hardlimitStr != null) {
                // The optional hard limit is a possibly fractional megabyte count parsed with
                // Float.parseFloat, which throws NumberFormatException on non-numeric text;
                // "150.5" allows totals up to 157,810,688 bytes without contacting the server.
                final float hardlimit = Float.parseFloat(hardlimitStr);
                if (totalProtected <= hardlimit * 1048576.0F) {
                    return true;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("isSizeOk: checking with AS");
            }
            // Reached when there is no hard limit or the total is above it.
            notifyAccountServerOfOverLimitError(totalProtected);
            if (log.isDebugEnabled()) {
                log.debug("isSizeOk: false");
            }
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("isSizeOk: true");
        }
        return true;
    }

    /**
     * Sends the protected total to the account server in a settings request, picks up any daily
     * message from the reply's user info properties and sets error -25, which makes process report
     * the backup as failed.
     */
    private void notifyAccountServerOfOverLimitError(final long totalProtected)
            throws InterruptedException {
        final SimpleLbpCommand lbpCommand = new SimpleLbpCommand(10, null);

        final LbpRequest request = new UserSettingsRequest(totalProtected);
        lbpCommand.setRequest(request);
        lbpCommand.setLogger(logger);
        lbpCommand.doCommand();
        BackupProcessUtils.retrieveDailyMessage(state, request.getUserInfoProperties());
        state.setError(-25);
    }

    /**
     * Utility method to calculate the given payload size functions from the old and new item
     * size sources of the index model.
     *
     * @param settings settings used for the calculation
     * @param indexModel index model providing the item size sources
     * @param functions size functions to calculate
     */
    private void calculatePayloadFunctions(final Settings settings, final IndexModel indexModel,
            final PayloadSizeFunction... functions)
                    throws InterruptedException, BackupException, IndexException, IOException {
        // This flag only selects which progress message is shown; the calculator reads the
        // settings itself.
        final boolean streamingBackupEnabled = settings.getBoolean(UserSetting.
                BACKUP_MINIMIZE_DISKUSAGE);
        final String s = logMessages.getString(streamingBackupEnabled
            ? "STREAMING_BACKUPS_Calculating_payload_size"
                : "NORMAL_BACKUPS_Calculating_payload_size");
        logger.prlog(s);
        logger.logInfo(s);

        final OldItemSizeSource oldItemSizeSource = indexModel.getOldItemSizeSource();

        // The calculator gets both the old and new item size sources and computes all supplied
        // functions in one calculate call, reporting through currentProgress.
        final PayloadSizeFunctionCalculator calculator = new PayloadSizeFunctionCalculator(
            oldItemSizeSource, indexModel.getNewItemSizeSource(),
                currentProgress, settings);
        calculator.calculate(functions);
    }

    /**
     * Builds the selection index for the active backup set, copies selection totals into the
     * backup stats, optionally estimates selection and payload sizes, checks the account limit
     * when a pre-backup check was done, and runs the payload processor. Non-interrupt failures
     * return stats with problem set through onBackupProcessError; interruption, including
     * InterruptedIOException, is rethrown as InterruptedException.
     */
    private BackupProcessStats processSelection() throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("processSelection: start");
        }
        // Thread.interrupted clears the flag as it tests it, so the thrown exception is the
        // remaining signal of cancellation.
        if (Thread.interrupted()) {
            throw new InterruptedException(Shortcuts.$L("F_C_File_selection_interrupted",
                new Object[0]));
        }

        final BackupProcessStats stats = new BackupProcessStats();
        stats.backupAnalysis = backupAnalysis;

        final BackupStats backupStats = state.getBackupStats();
        backupStats.backupAnalysis = backupAnalysis;

        // Truncated to whole seconds; the same instant becomes the set's last backup time and the
        // reference date for indexing.
        backupStats.backupCreateStart = getCurrentTime();

        backupSetManager.setLastBackupTime(backupSetId, new Date(backupStats.backupCreateStart));
        // Cleared so isSizeOk falls back to the selection size until payload processing
        // recalculates it.
        backupStats.setTotalProtectedSize(0L);

        raiseProgressEvent(1);

        if (Thread.interrupted()) {
            throw new InterruptedException(Shortcuts.$L("F_C_File_selection_interrupted",
                new Object[0]));
        }

        //SELECTION

        final IndexModel indexModel = state.getIndexModel();
        indexModel.setLogger(logger);
        indexModel.setProgress(currentProgress);
        // The index model needs all backup set dates and the active set before indexing;
        // BackupSetIndexMapper later reads the active set back from it.
        indexModel.setBackupSetIdMap(backupSetManager.getBackupSetIdDates());
        indexModel.setActiveBackupSet(backupSetId);

        selectionIndexer.setLogger(logger);
        selectionIndexer.setBackupDir(state.getBackupDir());

        //get mandatory file list
        final List<String> mandatoryFileList = MandatoryFilesPersist.loadAndSortMandatoryFileList(
                userSettings);
        // Sorted here before IsMandatoryCheck is built from it and before the list is stored in
        // the state.
        Collections.sort(mandatoryFileList);
        final IsMandatoryCheck mandatoryCheck = IsMandatoryCheck.create(mandatoryFileList);

        try {
            // State operations for the SQLite selection store are obtained from the index model
            // and passed to the indexer.
            final Sqlite2SelectionIndexingStore indexing =
                indexModel.queryStateOperations(Sqlite2SelectionIndexingStore.class);

            indexing.setState0();

            raiseProgressEvent(21);

            logger.prlog(logMessages.getString("B_P_Building_selection_list"));
            if (Thread.interrupted()) {
                throw new InterruptedException(Shortcuts.$L("F_C_File_selection_interrupted",
                    new Object[0]));
            }

            final SelectionIndexingResult indexingResult = selectionIndexer
                .buildSelectionIndex(indexing, new Date(backupStats.backupCreateStart));
            state.setSelectionIndexingResult(indexingResult);
            if (Thread.interrupted()) {
                throw new InterruptedException(Shortcuts.$L("F_C_File_selection_interrupted",
                    new Object[0]));
            }
        } catch (final InterruptedException e) {
            // Rethrown as is so the generic handler below does not turn a cancellation into a
            // backup problem.
            throw e;
        } catch (final InterruptedIOException e) {
            // Must be caught before Exception; the I/O interruption is converted, keeping it as
            // cause, so callers see a single cancellation type.
            final InterruptedException exception = new InterruptedException(Shortcuts.$L(
                    "F_C_File_selection_interrupted", new Object[0]));
            exception.initCause(e);
            throw exception;
        } catch (final Exception e) {
            return onBackupProcessError(stats, e);
        }

        // Stored only after a successful build.
        state.setMandatoryFiles(mandatoryFileList);

        final SelectionStats selectionStats = state.getSelectionIndexingResult().getSelectionStats();

        backupStats.totalSelection = selectionStats.getTotalBackupSize();
        backupStats.totalFilesFolders = selectionStats.getFileCount()
                + selectionStats.getFolderCount();
        backupStats.totalFiles = selectionStats.getFileCount();
        backupStats.totalFolders = selectionStats.getFolderCount();

        final String formattedSize = FormatUtils.formatDiskSize(selectionStats.getTotalBackupSize());
        final String msg;
        // Template choice by counts: 1 file and 1 folder uses SF_SF with only the size; 1 file and
        // 4 folders uses SF_MF with size and 4; 0 files or folders counts as plural.
        if (backupStats.totalFiles == 1 && backupStats.totalFolders == 1) {
            msg = Shortcuts.$L("B_P_TOTAL_SELECTION_TEMPLATE_SF_SF",
                    new Object[] { formattedSize });
        } else if (backupStats.totalFiles == 1) {
            msg = Shortcuts.$L("B_P_TOTAL_SELECTION_TEMPLATE_SF_MF",
                    new Object[] { formattedSize, backupStats.totalFolders });
        } else if (backupStats.totalFolders == 1) {
            msg = Shortcuts.$L("B_P_TOTAL_SELECTION_TEMPLATE_MF_SF",
                    new Object[] { formattedSize, backupStats.totalFiles });
        } else {
            msg = Shortcuts.$L("B_P_TOTAL_SELECTION_TEMPLATE_MF_MF",
                    new Object[] {
                            formattedSize, backupStats.totalFiles,
                            backupStats.totalFolders });
        }
        backupStats.setTotalSelectionMsg(msg);
        logger.prlog(msg);
        logger.logFine(msg);
        logger.flush();

        // Total progress is sized to the selection total before payload processing starts.
        totalProgress.reset(selectionStats.total());

        // Created even when estimation is skipped; its payload result size is passed to the
        // processor either way.
        final PayloadResultSizeEstimation payloadResultSizeEstimation
                = new PayloadResultSizeEstimation(mandatoryCheck);
        // When enabled, the mapper translates historized backup set indexes to current ones for
        // the active set, and the estimated selection size replaces the totalSelection taken from
        // the indexing stats.
        if (effectiveSettings.getBoolean(UserSetting.BACKUP_PROGRESS_SIZE_ENABLED)) {
            log.debug("Calculating total selected size and payload size estimation.");
            try {
                final BackupSetIndexMapper mapper = new BackupSetIndexMapper(indexModel);
                mapper.createMapping();
                final TotalSelectionSizeEstimation totalSelectionSizeEstimation
                        = new TotalSelectionSizeEstimation(mapper.getTranslator(),
                        BackupSetKey.createFromIndex(mapper.getActiveIndex()));

                calculatePayloadFunctions(effectiveSettings,
                    indexModel, totalSelectionSizeEstimation, payloadResultSizeEstimation);
                state.getBackupStats().totalSelection =
                        totalSelectionSizeEstimation.getTotalSelectionSize();
            } catch (final InterruptedIOException e) {
                // Caught before IOException because InterruptedIOException is a subclass; rethrown
                // as InterruptedException with the original as cause.
                final InterruptedException exception = new InterruptedException(Shortcuts.$L(
                        "F_C_File_selection_interrupted", new Object[0]));
                exception.initCause(e);
                throw exception;
            } catch (final BackupException be) {
                // Estimation failures end selection with a recorded problem instead of
                // propagating.
                return onBackupProcessError(stats, be);
            } catch (IndexException e) {
                return onBackupProcessError(stats, e);
            } catch (IOException io) {
                return onBackupProcessError(stats, io);
            }
        } else {
            log.debug("Skipping total selected size and payload size estimation.");
            final String s = logMessages.getString("PROGRESS_disabled");
            logger.prlog(s);
            logger.logInfo(s);
        }

        // When the pre-backup check was done, an over-limit selection stops here before payload
        // processing; problem stays null, but isSizeOk has set error -25, which process treats as
        // failure.
        if (state.isPreBackupCheckDone()) {
            if (!isSizeOk()) {
                return stats;
            }
        }

        System.gc();
        Thread.yield();

        if (log.isDebugEnabled()) {
            log.debug("processSelection: gc called");
        }

        // The factory gets the stats object and the listener list; stats.problem is checked after
        // processing to decide whether to compute the protected size.
        final BackupPayloadProcessor processor = backupPayloadProcessorFactory
            .createProcessor(backupStats, indexModel, mandatoryCheck, stats,
            progressListeners);

        final BackupProcessStats processStats = processor.process(
            payloadResultSizeEstimation.getPayloadResultSize());

        // A failure computing the protected size replaces the processor's result with stats
        // carrying the problem.
        if (stats.problem == null) {
            try {
                log.debug("Calculating total protected");
                final long sizeInBytes = indexModel.calcTotalProtectedSize();
                backupStats.setTotalProtectedSize(sizeInBytes);

                if (log.isDebugEnabled()) {
                    log.debug("Total protected: " + sizeInBytes + " bytes");
                }
            } catch (Exception ex) {
                return onBackupProcessError(stats, ex);
            }
        }

        return processStats;
    }

    /**
     * Logs the error with its message to both log channels, stores the exception as stats.problem
     * and adds a generic analysis entry, returning the same stats so callers can return it
     * directly. The state error code is left alone; process derives -30 or -21 from the problem.
     */
    private BackupProcessStats onBackupProcessError(
            final BackupProcessStats stats,
            final Exception e) {
        logger.logError(logMessages.getString("B_P_Could_Not_Create_Backup") + ' '
                + e.getMessage(), e);
        logger.prlogErr(logMessages.getString("B_P_Could_Not_Create_Backup") + ' '
                + e.getMessage());
        stats.problem = e;
        backupAnalysis.addException("error.could.not.create.backup");
        return stats;
    }

    /**
     * Persists user settings first, then serializes the backup stats to stats.obj, the file
     * resumeBackupSet loads. Interruption restores the thread's interrupt flag and returns false;
     * other I/O failures log fatally, set error -30 and return false.
     */
    private boolean saveBackupStats() {
        try {
            userSettingsManager.saveUserSettings();
            BackupUtils.saveObject(state.getBackupStats(), new File(Files.getStateDir(),
                "stats.obj"));
            return true;
        } catch (final InterruptedIOException ex) {
            Thread.currentThread().interrupt();
            return false;
        } catch (final IOException ie) {
            final String msg = "Failed to save backup state";
            logger.logFatal(msg, ie);
            logger.prlog(msg);
            state.setError(-30);
        }
        return false;
    }

    /**
     * Truncates to whole seconds: 12345678 ms becomes 12345000 ms.
     */
    private long getCurrentTime() {
        return 1000L * (System.currentTimeMillis() / 1000L);
    }
}
