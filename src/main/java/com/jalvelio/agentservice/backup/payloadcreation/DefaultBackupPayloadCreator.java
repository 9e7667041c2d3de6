/*
 * Builds one backup payload and the index file that goes with it. createPayload first enables
 * Windows backup privileges and may take a VSS snapshot of the volumes the backup set can include.
 * It then prepares the payload, patch-cache and index-file targets and runs an IndexTransaction.
 * That transaction compares the previous index with the new selection index, sends each difference
 * to the handler tree built in createDiffHandler, closes the payload, writes the new index,
 * patches it against the old index and logs totals. The parts share state through fields
 * (backupSet, payloadTarget, idxWriter, processStats) and through the vssEnabled and vssVolMap
 * holders, which are also passed to the resource layer.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.backup.BackupCallback;
import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.CurrentEntryListener;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.SelectionIndexSource;
import com.jalvelio.agentframework.index.cnp.IndexStateCnP;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.fileconv.IndexFileWriterI;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.rez.AppFileTypes;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.NativeFile;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.BackupProcessUtils;
import com.jalvelio.agentservice.backup.WritableDiskCheckImpl;
import com.jalvelio.agentservice.backup.backgroundtx.PayloadDeleteRuleProvider;
import com.jalvelio.agentservice.backup.backgroundtx.PayloadEntryAddedListener;
import com.jalvelio.agentservice.backup.backgroundtx.TxDiffProcessInfo;
import com.jalvelio.agentservice.backup.backgroundtx.TxDiffProcessInfoProvider;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryController;
import com.jalvelio.agentservice.backup.patching.DiffStrategy;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatch;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.IndexFileTarget;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.agentservice.backup.payloadcreation.assets.DiffBackupAssetProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffAddedHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffChangedHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffIndexContext;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffIndexContextImpl;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffInlineHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffRemovedHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.DiffRestingHandler;
import com.jalvelio.agentservice.backup.payloadcreation.diff.LockedExceptionCheck;
import com.jalvelio.agentservice.backup.payloadcreation.diff.NoOpDiffCurrentEntryListener;
import com.jalvelio.agentservice.backup.payloadcreation.diff.PostBackupIndexUpdater;
import com.jalvelio.agentservice.backup.payloadcreation.diff.SegmentLimitCheck;
import com.jalvelio.agentservice.backup.tobackup.BinaryPatchCacheTarget;
import com.jalvelio.agentservice.backup.tobackup.DeltaPatchCacheTarget;
import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;
import com.jalvelio.agentservice.cache.InCacheRule;
import com.jalvelio.agentservice.collector.BackupSetHashes;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.filesystem.FileInfo;
import com.jalvelio.agentservice.filesystem.FileSystem;
import com.jalvelio.agentservice.index.IndexFileWriter;
import com.jalvelio.agentservice.indexdb.BackupSetTranslator;
import com.jalvelio.agentservice.indexdb.DirectoryTableComparisonHandler;
import com.jalvelio.agentservice.indexdb.FileTableComparisonHandlerFactory;
import com.jalvelio.agentservice.indexdb.IndexComparer;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilderImpl;
import com.jalvelio.agentservice.spcomms.SpRequestType;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.Win32FileNatives;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.SplitProgress;
import com.jalvelio.util.stream.decoupled.DecoupledIOCheckImpl;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.vss.VSSFactory;
import com.jalvelio.vss.VssBackupComponents;
import com.jalvelio.vss.VssContext;
import com.jalvelio.vss.VssException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.n3.nanoxml.IXMLElement;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;

/**
 * Setters fill backupToDisk, backupDir, segmenting and the backup set before createPayload runs.
 * Everything else is wired once in the constructor.
 */
public class DefaultBackupPayloadCreator implements BackupPayloadCreator {
    private static final Logger log4j = Logger.getLogger(DefaultBackupPayloadCreator.class);
    private final IndexModel indexModel;
    private final IndexingEventDispatcher indexingEventDispatcher;
    private final MessageBundle logMessages;
    private final SelectionFileSetI selectionSet;
    /**
     * Most messages go to two outputs: the logX methods and the prlogX methods of this logger.
     */
    protected final com.jalvelio.agentframework.logging.Logger logger;
    /**
     * Read from the DR_BACKUP setting. It selects the encrypted index file target, the payload
     * delete rule and a flag passed to the segment limit check.
     */
    private final boolean snapshotBackup;
    private final BackupStreamCopier streamCopier;
    private final MessageFormat msgFormatter;
    private final boolean verbose;
    private final Settings settings;
    private final SplitProgress payloadProgress;
    private final Progress currentProgress;
    private final IsMandatoryCheck mandatoryCheck;
    private boolean segmented = false;
    /**
     * Limit in megabytes: logStats multiplies it by 1048576, so the default 10 gives 10485760
     * bytes.
     */
    private int segmentSize = 10;
    private final BackupCallback callback;
    private final BinaryPatchAlgorithmProvider binaryPatchProvider;
    /**
     * Defaults to Files.BACKUP_DIR and can be replaced by setBackupDir. preparePayloadTarget reads
     * it, so a new value must be set before createPayload.
     */
    private File backupDir;
    /**
     * Non-null only while IndexTransaction.perform runs, and cleared in its finally block.
     * saveIndexFile and patchIndex dereference it, so they work only from inside doAction.
     */
    private IndexFileWriterI idxWriter;
    protected final BackupProcessStats processStats;
    /**
     * Mutable holder shared with ResourceLayerImpl. initVss and initVssVolumes set it to false
     * when a snapshot cannot be made, and the resource layer holds the same object.
     */
    private final MutableBoolean vssEnabled;
    /**
     * Volume-to-snapshot-device map, filled by initVss or initVssVolumes. The same holder is given
     * to the resource layer, so it sees the map once it is set.
     */
    private final MutableObject<Map<String, String>> vssVolMap;
    /**
     * When true, perform copies the finished index to indexFileDestination, and createDiffHandler
     * never uses the threaded diff handler.
     */
    protected boolean backupToDisk;
    protected final VssContext vssContext;
    /**
     * Assigned only by setBackupSet, and only once. createPayload, createDiffHandler and
     * initVssVolumes all read it.
     */
    private BackupSetI backupSet;
    private final Checksums checksums;
    private final RunContextI runContext;
    private final Throttling throttling;
    /**
     * These three targets stay null until preparePayloadTarget runs at the start of createPayload.
     */
    private PayloadTarget payloadTarget;
    private DeltaPatchCacheTarget deltaPatchCacheTarget;
    private BinaryPatchCacheTarget binaryPatchCacheTarget;
    private final BackupProcessState state;
    private final BackupEventDispatcher backupProcessManager;
    private final BackupProcessor backupProcessor;
    private final FileSystem fileSystem;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamProvider dataPackStreamProvider;
    private final DataPackStreamBuilderFactory dataPackStreamBuilderFactory;
    private final UserSettings userSettings;
    private final PayloadRetryController payloadRetryController;
    private final boolean useThreadedDiffHandler;
    private final PayloadDeleteRuleProvider payloadDeleteRuleProvider;
    private final DisplayNameResolver displayNameResolver;
    private final FileCache fileCache;
    private final LockedExceptionCheck diffUtil;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;
    private final WritableDiskCheckImpl writableDiskCheck;
    /**
     * Wraps the IndexStateCnP operations of the index model. The same instance goes to the
     * comparison handlers and to the PostBackupIndexUpdater.
     */
    private final DiffIndexContext indexTarget;
    /**
     * Created in preparePayloadTarget; perform uses it only when backupToDisk is set.
     */
    private IndexFileTarget indexFileDestination;
    private final ResourceLayer resourceLayer;

    /**
     * Stores the collaborators and derives the helpers that depend on settings: checksums, patch
     * provider, stream copier, throttling, VSS flag and resource layer. A Checksums failure is
     * logged and rethrown, so no instance exists without working digests.
     */
    public DefaultBackupPayloadCreator(IndexingEventDispatcher indexingEventDispatcher, BackupProcessState state, IndexModel model, com.jalvelio.agentframework.logging.Logger logger, SelectionFileSetI set, BackupProcessStats stats, VssContext vssContext, UserSettingsManager userSettingsManager, BackupEventDispatcher backupProcessManager, BackupProcessor backupProcessor, FileSystem fileSystem, MessageBundle logMessages, MessageBundle resMessages, SplitProgress payloadProgress, Progress currentProgress, DecoupledStreamProvider decoupledStreamProvider, DataPackStreamProvider dataPackStreamProvider, DataPackStreamBuilderFactory dataPackStreamBuilderFactory, PayloadRetryController payloadRetryController, boolean useThreadedDiffHandler, PayloadDeleteRuleProvider payloadDeleteRuleProvider, RunContextI runContext, DisplayNameResolver displayNameResolver, FileCache fileCache, LockedExceptionCheck diffUtil, DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider, WritableDiskCheckImpl writableDiskCheck, BackupCallback callback, IsMandatoryCheck mandatoryCheck) {
        this.backupToDisk = false;
        this.indexingEventDispatcher = indexingEventDispatcher;
        this.state = state;
        this.selectionSet = set;
        this.logger = logger;
        this.indexModel = model;
        this.processStats = stats;
        this.vssContext = vssContext;
        this.backupProcessManager = backupProcessManager;
        this.backupProcessor = backupProcessor;
        this.fileSystem = fileSystem;
        this.logMessages = logMessages;
        this.payloadProgress = payloadProgress;
        this.currentProgress = currentProgress;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.dataPackStreamProvider = dataPackStreamProvider;
        this.dataPackStreamBuilderFactory = dataPackStreamBuilderFactory;
        this.payloadRetryController = payloadRetryController;
        this.useThreadedDiffHandler = useThreadedDiffHandler;
        this.payloadDeleteRuleProvider = payloadDeleteRuleProvider;
        this.displayNameResolver = displayNameResolver;
        this.fileCache = fileCache;
        this.diffUtil = diffUtil;
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        this.writableDiskCheck = writableDiskCheck;
        this.callback = callback;
        this.mandatoryCheck = mandatoryCheck;
        // A failure here is logged to both outputs and rethrown as an unchecked RuntimeException
        // carrying only the message.
        try {
            this.checksums = new Checksums();
        } catch (Exception e) {
            logger.logError(logMessages.getString("B_C_Could_Not_Init_Message_Digest") + ' ' + e.getMessage());
            logger.prlogErr(logMessages.getString("B_C_Could_Not_Init_Message_Digest") + ' ' + e.getMessage());
            throw new RuntimeException("could not init message digest: " + e.getMessage());
        }
        // The effective settings supply most flags. The raw user settings are read for priority,
        // decoupled IO, diff strategy and patch sizes.
        this.settings = userSettingsManager.getEffectiveSettings();
        this.userSettings = userSettingsManager.getUserSettings();
        this.binaryPatchProvider = new BinaryPatchAlgorithmProvider(resMessages, this.settings, currentProgress);
        this.msgFormatter = new MessageFormat("");
        SnappedDecoupledIOSettings snappedDecoupledIOSettings = new SnappedDecoupledIOSettings(this.userSettings);
        DecoupledIOCheckImpl decoupledIoCheck = new DecoupledIOCheckImpl(snappedDecoupledIOSettings);
        this.streamCopier = new BackupStreamCopier(decoupledIoCheck, currentProgress);
        this.verbose = this.settings.getBoolean(UserSetting.LOG_VERBOSE);
        int delay = this.settings.getInt(UserSetting.BACKUP_IO_DELAY);
        // The third Throttling argument is true for every priority value except 4. Background
        // threading needs both the setting and Windows Vista or later.
        int customPriority = UserSetting.BACKUP_PRIORITY.getInt(this.userSettings);
        this.throttling = new Throttling(delay, this.settings.getBoolean(UserSetting.BACKUP_THREADING_BACKGROUND) && OperatingSystem.isWinVistaPlus(), customPriority != 4, customPriority);
        // Starts from the BACKUP_ENABLE_VSS setting; initVss may later turn it off for this run.
        this.vssEnabled = new MutableBoolean(this.settings.getBoolean(UserSetting.BACKUP_ENABLE_VSS));
        boolean useBackupApi = this.settings.getBoolean(UserSetting.BACKUP_ENABLE_BACKUPAPI);
        this.backupDir = Files.getFile(Files.BACKUP_DIR);
        this.snapshotBackup = this.settings.getBoolean(UserSetting.DR_BACKUP);
        this.runContext = runContext;
        this.indexTarget = new DiffIndexContextImpl(indexModel.queryStateOperations(IndexStateCnP.class));
        // The VSS state is reported only on a server edition where VSS is available; otherwise
        // nothing is logged here.
        if (Manager.isServerEdition() && VSSFactory.isAvailable()) {
            logger.logInfo(logMessages.getString("B_C_VSS_current_state") + ' ' + (this.vssEnabled.booleanValue() ? logMessages.getString("B_C_Enabled") : logMessages.getString("B_C_Disabled")));
            logger.prlog(logMessages.getString("B_C_VSS_current_state") + ' ' + (this.vssEnabled.booleanValue() ? logMessages.getString("B_C_Enabled") : logMessages.getString("B_C_Disabled")));
        }
        // Empty until initVss fills it. The resource layer receives this same holder on the next
        // line.
        this.vssVolMap = new MutableObject();
        this.resourceLayer = new ResourceLayerImpl(runContext, this.throttling, useBackupApi, this.vssEnabled, this.vssVolMap);
    }

    @Override
    public void setBackupToDisk(boolean val) {
        this.backupToDisk = val;
    }

    @Override
    public void setBackupDir(File backupDir) {
        this.backupDir = backupDir;
    }

    @Override
    public void setSegmented(boolean value) {
        this.segmented = value;
    }

    /**
     * Megabytes; see logStats for the conversion to bytes.
     */
    @Override
    public void setSegmentSize(int value) {
        this.segmentSize = value;
    }

    /**
     * Returns at once on non-Windows systems. On Windows it requests four privileges. An
     * interrupt, raw or as InterruptedIOException, is passed on as InterruptedException; any other
     * failure is only logged, and the backup goes on without those privileges.
     */
    private void validateSetupBeforeBackupStart() throws InterruptedException, IOException {
        if (!OperatingSystem.isWindows()) {
            return;
        }
        log4j.debug("Ensure process privileges are correct");
        try {
            BackupApi.setPrivilege("SeBackupPrivilege", true);
            BackupApi.setPrivilege("SeRestorePrivilege", true);
            BackupApi.setPrivilege("SeSecurityPrivilege", true);
            BackupApi.setPrivilege("SeTakeOwnershipPrivilege", true);
        } catch (InterruptedException e) {
            throw e;
        } catch (InterruptedIOException e) {
            InterruptedException exception = new InterruptedException("Setting privileges interrupted.");
            exception.initCause(e);
            throw exception;
        } catch (Throwable e) {
            logger.logError("Failed to assert backup privileges", e);
        }
    }

    /**
     * Creates every target the diff handlers write into. Call it before createDiffHandler, which
     * passes these fields on.
     */
    private void preparePayloadTarget() throws IOException, BackupException {
        log4j.debug("Preparing payload target");
        EncryptedOutputStreamCreator encryptedOutputStreamCreator = new EncryptedOutputStreamCreator();
        SpConnectionBuilderImpl spConnectionBuilder = new SpConnectionBuilderImpl(BackupCoreFactory.getClientFactory(), BackupCoreFactory.getAccountSettings());
        // The connection builder records into the backup stats of the shared state, so transfer
        // figures end up there.
        spConnectionBuilder.setStatistics(this.state.getBackupStats());
        spConnectionBuilder.setRequestType(SpRequestType.Backup);
        PayloadDeleteRule payloadDeleteRule = this.payloadDeleteRuleProvider.createToBackupDeleteRule(this.snapshotBackup);
        this.payloadTarget = new PayloadTargetProvider(false, this.logger, payloadDeleteRule, this.backupDir, this.settings, encryptedOutputStreamCreator, spConnectionBuilder, this.payloadProgress, this.throttling).getPayloadTarget();
        this.deltaPatchCacheTarget = new DeltaPatchCacheTarget(this.logMessages, this.backupDir, this.deltaBlockAlgorithmProvider.getFootprintsCalculator());
        this.binaryPatchCacheTarget = new BinaryPatchCacheTarget(this.logMessages, this.backupDir);
        // Registering the patch cache targets in the shared state lets other backup phases reach
        // the same instances.
        this.state.setDeltaPatchTemporaryCacheTarget(this.deltaPatchCacheTarget);
        this.state.setBinaryPatchTemporaryCacheTarget(this.binaryPatchCacheTarget);
        // A snapshot (DR) backup writes its index through the encryption stream creator; otherwise
        // the index file target stays unencrypted.
        IndexFileTargetProvider indexFileTargetProvider = this.snapshotBackup ? new EncryptedIndexFileTargetProvider(this.backupDir, encryptedOutputStreamCreator) : new UnencryptedIndexFileTargetProvider(this.backupDir);
        this.indexFileDestination = indexFileTargetProvider.createIndexFileTarget();
        log4j.debug("Payload target ready for use");
    }

    /**
     * Order matters. Privileges and VSS come first so the snapshot exists before files are read.
     * The targets are prepared before the transaction builds handlers around them. The stats
     * returned are the same processStats object that was changed throughout.
     */
    @Override
    public BackupProcessStats createPayload() throws InterruptedException, BackupException, IOException {
        log4j.debug("Initializing payload creation");
        validateSetupBeforeBackupStart();
        initVss();
        BackupProcessUtils.fireProgressEvent(this.backupProcessManager, new BackupEvent(this.backupProcessor, 22, this.backupSet));
        // Thread.interrupted clears the flag, so the interrupt is reported once as an
        // InterruptedException and not seen again.
        if (Thread.interrupted()) {
            throw new InterruptedException("Payload creation interrupted.");
        }
        preparePayloadTarget();
        // saveIndexFile closes the writer and records the file size; patchIndexFile then reads
        // that finished file. Swapping these two calls would patch an unfinished index.
        IndexTransaction transaction = new IndexTransaction() {
            @Override
            public void doAction(IndexModel indexModel) throws IndexException, IOException, InterruptedException, BackupException {
                try {
                    DefaultBackupPayloadCreator.this.calculateDifferences();
                    DefaultBackupPayloadCreator.this.logMissingVols();
                    System.gc();
                    Thread.yield();
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Index transaction interrupted.");
                    } else {
                        DefaultBackupPayloadCreator.this.saveIndexFile();
                        DefaultBackupPayloadCreator.this.patchIndexFile();
                        DefaultBackupPayloadCreator.this.logStats();
                    }
                } finally {
                    // Runs even when a step fails, and only after patchIndexFile, which takes its
                    // patcher from this provider.
                    DefaultBackupPayloadCreator.this.binaryPatchProvider.release();
                }
            }
        };
        log4j.debug("Payload creation started ");
        BackupProcessStats stats = transaction.perform();
        log4j.debug("Payload creation complete");
        return stats;
    }

    /**
     * Template for one index transaction. perform sets up the index state and writer, calls
     * doAction, ends the transaction, closes the writer, optionally copies the index out, and
     * turns index and IO failures into BackupException or InterruptedException.
     */
    abstract class IndexTransaction {
        IndexTransaction() {
        }

        public abstract void doAction(IndexModel indexModel) throws IndexException, IOException, InterruptedException, BackupException;

        public BackupProcessStats perform() throws InterruptedException, BackupException, IOException {
            // The compressed index path is BACKUP_IDX_FILE plus the custom compressed extension.
            // saveIndexFile and patchIndex rebuild the same path, so the three must stay in sync.
            File idxFile = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + AppFileTypes.CUSTOM_COMPRESSED_FILE.getExtensionWithDot());
            // The backup set list and the active set are read before the transaction starts, and
            // both go into the index header.
            BackupSetId[] backupSets = DefaultBackupPayloadCreator.this.indexModel.getBackupSetList();
            BackupSetId activeBackupSet = DefaultBackupPayloadCreator.this.indexModel.getActiveBackupSet();

            try {
                IndexStateCnP idx = DefaultBackupPayloadCreator.this.indexModel.queryStateOperations(IndexStateCnP.class);
                idx.setState2();

                // Failing to store the set hash only logs a warning; the backup continues without
                // it.
                try {
                    idx.setBackupSetData(DefaultBackupPayloadCreator.this.backupSet.getGUID(), (new BackupSetHashes(DefaultBackupPayloadCreator.this.backupSet)).getSetHash(true), NameSpace.NEW);
                } catch (Throwable e) {
                    DefaultBackupPayloadCreator.log4j.warn(DefaultBackupPayloadCreator.this.logMessages.getString("B_P_Unable_to_save_backup_set_hash"), e);
                    DefaultBackupPayloadCreator.this.logger.logWarning(DefaultBackupPayloadCreator.this.logMessages.getString("B_P_Unable_to_save_backup_set_hash") + ": " + e.getMessage());
                }

                // endTransaction is called only after doAction returns normally. On an exception
                // the code here never calls it.
                idx.beginTransaction();
                // A missing old index marks a first backup. patchIndex uses the same test to skip
                // making a patch.
                if (!Files.getFile(Files.OLD_INDEX).exists()) {
                    DefaultBackupPayloadCreator.this.logger.prlog(DefaultBackupPayloadCreator.this.logMessages.getString("B_P_No_cache_found_doing_first_backup"));
                    DefaultBackupPayloadCreator.this.logger.logInfo(DefaultBackupPayloadCreator.this.logMessages.getString("B_P_Starting_first_backup"));
                }

                try {
                    IndexFileWriter writer = new IndexFileWriter(DefaultBackupPayloadCreator.this.dataPackStreamProvider, idxFile);
                    Throwable e = null;

                    // This mirrors try-with-resources. If the body failed, an exception from close
                    // is attached as suppressed so the first failure is the one thrown.
                    try {
                        // Exposes the writer to saveIndexFile and patchIndex for the length of
                        // doAction.
                        DefaultBackupPayloadCreator.this.idxWriter = writer;
                        writer.writeHeader(activeBackupSet, backupSets);
                        // The index state writes through this writer while the transaction runs.
                        idx.setIndexFileWriter(writer);
                        this.doAction(DefaultBackupPayloadCreator.this.indexModel);
                        idx.endTransaction();
                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {
                        if (writer != null) {
                            if (e != null) {
                                try {
                                    writer.close();
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                            } else {
                                writer.close();
                            }
                        }

                    }
                } finally {
                    // Cleared in every case, so a later call cannot reach a closed writer through
                    // the field.
                    DefaultBackupPayloadCreator.this.idxWriter = null;
                }

                // Only disk backups copy the local index file to the destination target here.
                if (DefaultBackupPayloadCreator.this.backupToDisk) {
                    DefaultBackupPayloadCreator.log4j.debug("Encrypt index file - started");
                    this.encryptIndex(idxFile, DefaultBackupPayloadCreator.this.indexFileDestination);
                    DefaultBackupPayloadCreator.log4j.debug("Encrypt index file - complete");
                }

                return DefaultBackupPayloadCreator.this.processStats;
            } catch (IndexException sqe) {
                String msg = "Failed to query backup database: " + sqe.getMessage();
                DefaultBackupPayloadCreator.this.logger.logError(msg, sqe);
                DefaultBackupPayloadCreator.this.logger.prlogErr(msg);
                throw new BackupException("failed to query backup database", sqe);
            } catch (InterruptedIOException ex) {
                InterruptedException interruptedException = new InterruptedException("Index transaction interrupted.");
                interruptedException.initCause(ex);
                throw interruptedException;
            } catch (IOException e) {
                String msg = "Failed to backup: " + e.getMessage();
                DefaultBackupPayloadCreator.this.logger.logError(msg, e);
                DefaultBackupPayloadCreator.this.logger.prlogErr(msg);
                throw new BackupException("failed to backup", e);
            }
        }

        /**
         * Copies the local compressed index file to the index target through throttled streams.
         * Whether the bytes are encrypted depends on which target provider preparePayloadTarget
         * chose. The output is flushed, then closed before the input.
         */
        private void encryptIndex(File idxFile, IndexFileTarget indexFileDestination) throws IOException, InterruptedException {
            InputStream indexInputStream = null;

            try {
                indexInputStream = new FileInputStream(idxFile);
                indexInputStream = DefaultBackupPayloadCreator.this.throttling.throttleInputIfApplicable(indexInputStream);
                OutputStream indexOutputStream = null;

                try {
                    indexOutputStream = indexFileDestination.getIndexFileOutputStream();
                    indexOutputStream = DefaultBackupPayloadCreator.this.throttling.throttleOutputIfApplicable(indexOutputStream);
                    // The file length is passed to the copier together with the two streams.
                    DefaultBackupPayloadCreator.this.streamCopier.copyStream(indexInputStream, indexOutputStream, idxFile.length());
                    indexOutputStream.flush();
                } finally {
                    if (indexOutputStream != null) {
                        indexOutputStream.close();
                    }

                }
            } finally {
                if (indexInputStream != null) {
                    indexInputStream.close();
                }

            }
        }
    }

    /**
     * Assembles the DiffHandler: added, changed, removed, resting and inline sub-handlers that
     * share checksums, diff strategy, patch providers and the payload target. It also registers a
     * PostBackupIndexUpdater built on the same handler. It must run after preparePayloadTarget,
     * because it passes payloadTarget and both cache targets by value.
     */
    private DiffHandler createDiffHandler() {
        DiffStrategy diffStrategy = new DiffStrategy(this.userSettings);
        DiffBackupAssetProvider assetProvider = new DiffBackupAssetProvider(this.logger, this.logMessages, this.resourceLayer, this.displayNameResolver);
        // Without a callback, a no-op listener is used, so the handlers can always report the
        // current entry.
        Object entryListener = this.callback == null ? new NoOpDiffCurrentEntryListener() : this.callback;
        BackupSetKey activeBackupSetKey = BackupSetKey.createFromIndex(this.indexModel.getNewDatabaseActiveBackupSetIndex());
        boolean isWin = OperatingSystem.isWindows();
        int patchMinFileSize = UserSetting.BACKUP_PATCH_MINFILESIZE.getInt(this.userSettings);
        Command cleanupCommand;
        PayloadEntryAddedListener payloadEntryAddedListener;
        // Threaded processing is used only for non-disk backups. It is started here, before any
        // difference is handled. Its cleanup command is passed to DiffHandler, whose cleanup runs
        // in the finally block of calculateDifferences.
        if (this.useThreadedDiffHandler && !this.backupToDisk) {
            TxDiffProcessInfoProvider txProcessInfoProvider = new TxDiffProcessInfoProvider(this.logger, this.userSettings, this.processStats);
            TxDiffProcessInfo processInfo = txProcessInfoProvider.getProcessInfo();
            cleanupCommand = processInfo.getCleanupHandler();
            payloadEntryAddedListener = processInfo.getPayloadEntryAddedListener();
            processInfo.start();
        } else {
            // For a disk backup or unthreaded mode, both the listener and the cleanup do nothing.
            payloadEntryAddedListener = new NoOpPayloadEntryAddedListener();
            cleanupCommand = Invoke.getNoc();
        }

        // Gets segmented and segmentSize as they stand now, so later setter calls do not reach
        // this check.
        SegmentLimitCheck dailyLimitCheck = new SegmentLimitCheck(this.logger, this.processStats, this.segmented, this.segmentSize, this.snapshotBackup);
        DiffRestingHandler restingHandler = new DiffRestingHandler(this.logMessages, (CurrentEntryListener)entryListener);
        // Built from the cache-time setting and the patch minimum file size (read as long). The
        // changed handler also gets that minimum as an int.
        InCacheRule inCacheRule = new InCacheRule(UserSetting.BACKUP_CACHE_TIME.getInt(this.userSettings), UserSetting.BACKUP_PATCH_MINFILESIZE.getLong(this.userSettings));
        DiffAddedHandler addedHandler = new DiffAddedHandler(this.logger, this.logMessages, this.verbose, isWin, this.payloadTarget, this.deltaPatchCacheTarget, this.streamCopier, this.checksums, diffStrategy, this.diffUtil, activeBackupSetKey, this.writableDiskCheck, this.deltaBlockAlgorithmProvider, this.decoupledStreamProvider, this.dataPackStreamBuilderFactory, assetProvider, this.mandatoryCheck, dailyLimitCheck, (CurrentEntryListener)entryListener, this.payloadRetryController, inCacheRule);
        DiffChangedHandler changedHandler = new DiffChangedHandler(this.logger, this.logMessages, this.binaryPatchProvider, this.payloadTarget, this.deltaPatchCacheTarget, this.binaryPatchCacheTarget, (CurrentEntryListener)entryListener, this.checksums, diffStrategy, this.diffUtil, this.fileCache, patchMinFileSize, this.decoupledStreamProvider, this.deltaBlockAlgorithmProvider, this.dataPackStreamBuilderFactory, assetProvider, this.payloadRetryController, inCacheRule);
        DiffRemovedHandler removedHandler = new DiffRemovedHandler(this.logger, this.logMessages, this.runContext, this.selectionSet, this.backupSet, activeBackupSetKey);
        DiffInlineHandler inlineHandler = new DiffInlineHandler(this.checksums, activeBackupSetKey);
        DiffHandler handler = new DiffHandler(this.logger, this.logMessages, this.processStats, addedHandler, changedHandler, removedHandler, restingHandler, inlineHandler, cleanupCommand, payloadEntryAddedListener, this.fileCache, diffStrategy, this.payloadProgress, this.runContext);
        // Registers the updater with the same handler, so later index updates use the state this
        // handler built up.
        this.state.setPostBackupIndexUpdater(new PostBackupIndexUpdater(this.resourceLayer, this.indexTarget, handler));
        return handler;
    }

    /**
     * Compares the old and new index. A DirectoryTableComparisonHandler, which creates file-table
     * comparers through the factory, is driven by IndexComparer.process. All three share the
     * translator, the active set key and indexTarget, and every difference goes to callback. An
     * IndexException is logged (when a logger exists) and rethrown as BackupException.
     */
    private void calculateDifferences(OldIndexSource oldIndex, SelectionIndexSource newIndex, ResourceDiffHandler callback) throws BackupException, IOException, InterruptedException {
        try {
            BackupSetKey activeBackupSetKey = BackupSetKey.createFromIndex(newIndex.getActiveBackupSetIndex());
            // The translator is built from the new index's backup set map.
            BackupSetTranslator backupSetTranslator = BackupSetTranslator.legacyConstructor(newIndex.getBackupSetMap());
            FileTableComparisonHandlerFactory fileCompFactory = new FileTableComparisonHandlerFactory(this.runContext, oldIndex, callback, this.indexingEventDispatcher, backupSetTranslator, activeBackupSetKey, this.indexTarget, this.mandatoryCheck);
            DirectoryTableComparisonHandler dirComp = new DirectoryTableComparisonHandler(oldIndex, newIndex, callback, this.indexingEventDispatcher, backupSetTranslator, activeBackupSetKey, this.indexTarget, fileCompFactory);
            IndexComparer comp = new IndexComparer(oldIndex, newIndex, dirComp);
            comp.process();
        } catch (IndexException ex) {
            if (this.logger != null) {
                String s = "Could not calculate differences between new and previous backup sets:" + ex.getMessage();
                this.logger.logError(s, ex);
                this.logger.prlogErr(s);
            }

            throw new BackupException("Could not calculate differences between new and previous backup sets", ex);
        }
    }

    /**
     * Runs the diff into the payload target, then closes the target and hands the resulting
     * payload to the shared state. payloadCloseCalled ensures a close that has already begun is
     * not followed by close(true) on the IO error paths.
     */
    private void calculateDifferences() throws InterruptedException, BackupException, IOException {
        this.logger.prlog(this.logMessages.getString("B_C_Checking_for_differences"));
        this.logger.logInfo(this.logMessages.getString("B_C_Checking_for_differences"));
        this.logger.flush();
        // Reset so the size only counts this run. patchIndexFile later adds the size of the
        // patched or full index.
        this.processStats.compressedBackupSize = 0L;
        DiffHandler indexingCallback = this.createDiffHandler();
        boolean payloadCloseCalled = false;

        ConsumeablePayload payload;
        try {
            SelectionIndexSource source = this.state.getSelectionIndexingResult().getSelectionIndexSource();
            this.calculateDifferences(this.indexModel.getOldIndexSource(), source, indexingCallback);
            this.backupProcessManager.fireProgressEvent(new BackupEvent(this.backupProcessor, 20, this.backupSet));
            this.payloadProgress.setMessage(this.logMessages.getString("B_C_Saving_index_file"));
            log4j.debug("Closing payload target.");
            payloadCloseCalled = true;
            payload = this.payloadTarget.close();
            log4j.debug("Payload target closed successfully.");
        } catch (InterruptedException | BackupException ex) {
            this.closePayloadTargetInCatchBlock(ex);
            throw ex;
        } catch (SocketTimeoutException ex) {
            IOException exception = new IOException("Timeout while closing connection.");
            exception.initCause(ex);
            if (!payloadCloseCalled) {
                this.closePayloadTargetInCatchBlock(exception);
            }

            throw exception;
        } catch (InterruptedIOException ex) {
            if (!payloadCloseCalled) {
                this.closePayloadTargetInCatchBlock(ex);
            }

            throw ex;
        } catch (IOException ex) {
            if (!payloadCloseCalled) {
                this.closePayloadTargetInCatchBlock(ex);
            }

            throw ex;
        } finally {
            // Always runs, which also stops threaded diff processing started in createDiffHandler.
            indexingCallback.cleanup();
        }

        // Only reached on success, so the state never holds a payload from a failed close.
        this.state.setPayload(payload);
        this.logger.flush();
    }

    /**
     * Closes the target with close(true) while another exception is already pending. An
     * IOException from that close is only logged, so the caller rethrows the original. If the
     * close is interrupted, a pending InterruptedException is rethrown as is; otherwise a new
     * InterruptedException is thrown. Its cause is the pending exception when that is an
     * InterruptedIOException, else the close failure. Example: pending plain IOException plus
     * interrupted close gives an InterruptedException caused by the close failure.
     */
    private void closePayloadTargetInCatchBlock(Exception ambientException) throws InterruptedException {
        if (ambientException == null) {
            throw new ArgumentNullException("ambientException");
        } else {
            try {
                this.payloadTarget.close(true);
            } catch (InterruptedIOException ex) {
                if (ambientException instanceof InterruptedException) {
                    throw (InterruptedException)ambientException;
                }

                log4j.error("Failed to create payload target.", ambientException);
                InterruptedException exception = new InterruptedException("Create payload interrupted.");
                exception.initCause(ambientException instanceof InterruptedIOException ? (InterruptedIOException)ambientException : ex);
                throw exception;
            } catch (IOException ex) {
                log4j.error("Failed to close payload target.", ex);
            }

        }
    }

    /**
     * Logs each volume the selection lists as missing. A named volume is an error when it has
     * child elements, or when its select attribute is present and not "error". Errors also record
     * "skipped.volume.not.found" in the backup analysis. Example: no children and select="error"
     * gives only a warning. A volume without a name gets a warning in the log file only.
     */
    private void logMissingVols() {
        log4j.debug("Log missing volumes");
        List<IXMLElement> missingVolumes = this.selectionSet.getMissingVolumes();
        missingVolumes.forEach((volume) -> {
            Optional<String> volumeAttribute = this.getAttributeFromXML(volume, "name");
            String msg;
            if (volumeAttribute.isPresent()) {
                String volumeName = FileUtils.resolveVolumeName(volumeAttribute.get());
                Optional<String> includeState = this.getAttributeFromXML(volume, "select");
                msg = "Volume " + volumeName + " is not available for backup";
                if (volume.getChildren().size() > 0 || includeState.isPresent() && !includeState.get().equals("error")) {
                    this.logger.logError(msg);
                    this.logger.prlogErr(msg);
                    this.backupProcessor.getBackupStats().backupAnalysis.addException("skipped.volume.not.found");
                } else {
                    this.logger.logWarning(msg);
                    this.logger.prlogWarn(msg);
                }
            } else {
                msg = "Unknown volume not supported, backup-set could be invalid";
                this.logger.logWarning("Unknown volume not supported, backup-set could be invalid");
            }

        });
        this.logger.flush();
    }

    /**
     * Passing null as the default turns an absent attribute into Optional.empty().
     */
    private Optional<String> getAttributeFromXML(IXMLElement element, String property) {
        return Optional.ofNullable(element.getAttribute(property, null));
    }

    /**
     * Warns about skipped files and prints the per-category counts. The total size is printed only
     * when the stats report a change. The size-restriction message appears only when segmenting is
     * on and the compressed size is over the limit. Example: segmentSize 10 gives 10485760 bytes,
     * and 12 MB compressed with 3 skipped files picks the template. Removed counts add files and
     * directories.
     */
    private void logStats() throws InterruptedException {
        log4j.debug("Logging backup statistics");
        if (this.processStats.skippedFilesCount > 0) {
            this.logger.logWarning(this.processStats.skippedFilesCount + " " + this.logMessages.getString("B_C_Files_Skipped"));
            long segmentSizeInBytes = (long)this.segmentSize * 1048576L;
            if (this.segmented && this.processStats.compressedBackupSize > segmentSizeInBytes) {
                MessageFormat template = new MessageFormat(this.logMessages.getString("B_C_Backup_size_restriction_reached_TEMPLATE"));
                String message = template.format(new Object[]{FormatUtils.formatDiskSize(segmentSizeInBytes), this.processStats.skippedFilesCount});
                this.logger.prlogWarn(message);
            } else {
                this.logger.prlogWarn(this.logMessages.getString("B_C_Some_Files_Were_Skipped"));
            }
        }

        this.logger.logFine(this.logMessages.getString("B_C_Added_To_Backup") + " " + this.processStats.newFilesCount);
        this.logger.logFine(this.logMessages.getString("B_C_Removed_From_Backup") + " " + (this.processStats.removedFilesCount + this.processStats.removedDirsCount));
        this.logger.logFine(this.logMessages.getString("B_C_Patched_Files") + " " + this.processStats.patchedFilesCount);
        this.logger.logFine(this.logMessages.getString("B_C_Skipped_Files") + " " + this.processStats.skippedFilesCount);
        if (this.processStats.isChanged()) {
            this.logger.prlog(this.logMessages.getString("B_C_Total_backup_size") + " " + FormatUtils.formatDiskSize(this.processStats.compressedBackupSize));
            this.logger.logFine(this.logMessages.getString("B_C_Total_backup_size") + " " + FormatUtils.formatDiskSize(this.processStats.compressedBackupSize));
        }

        // The interrupt flag is checked last, so the statistics are logged even when an interrupt
        // arrived during the run.
        if (Thread.interrupted()) {
            throw new InterruptedException("Log stats interrupted.");
        }
    }

    /**
     * Adds the index size that will be counted in the total. On success that is the patched index
     * size. On an IO failure the partial patched file is deleted and the full index size is added.
     * On a first backup patchIndex writes nothing, so the value patchedIndexFileSize already holds
     * is added.
     */
    private void patchIndexFile() throws BackupException, InterruptedException {
        try {
            this.patchIndex();
            this.processStats.compressedBackupSize += this.processStats.patchedIndexFileSize;
        } catch (InterruptedIOException ex) {
            InterruptedException interruptedException = new InterruptedException("Patch index interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException io) {
            File file = Files.getFile(Files.PATCHED_INDEX);
            if (!file.delete()) {
                log4j.warn("Failed to delete patched index file: " + file.getAbsolutePath());
            }

            this.logger.logError("Failed to patch index file, will send full index file", io);
            this.processStats.compressedBackupSize += this.processStats.indexFileSize;
        }

    }

    /**
     * Makes a binary patch from the old index to the new compressed index and writes it to
     * PATCHED_INDEX in data-pack form. On success it stores the MD5 of the new index and the
     * writer's uncompressed size in the user settings "patch.hash" and "patch.size". It then
     * records the patched file size. It needs idxWriter, so it must run inside the transaction.
     */
    private void patchIndex() throws BackupException, IOException, InterruptedException {
        File oldIndexFile = Files.getFile(Files.OLD_INDEX);
        if (!oldIndexFile.exists()) {
            // Nothing is written and no settings change when there is no old index.
            log4j.debug("First backup; skipping index file patch creation");
        } else {
            log4j.debug("Patch index file started");
            this.logger.logFine(this.logMessages.getString("B_C_Patching_index_file"));
            File zFile = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + AppFileTypes.CUSTOM_COMPRESSED_FILE.getExtensionWithDot());
            this.currentProgress.setMessage(this.logMessages.getString("B_C_Patching") + ' ' + zFile.getName());

            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new BackupException("Invalid digest algorithm", e);
            }

            InputStream newInputStream = null;

            try {
                newInputStream = new FileInputStream(zFile);
                newInputStream = this.throttling.throttleInputIfApplicable(newInputStream);
                newInputStream = new DataPackInputStream(newInputStream);
                // The digest wraps the stream after the DataPackInputStream layer, so the hash
                // covers the bytes the patcher reads, not the raw file.
                newInputStream = new DigestInputStream(newInputStream, md5);
                InputStream oldInputStream = null;

                try {
                    oldInputStream = new FileInputStream(oldIndexFile);
                    oldInputStream = this.throttling.throttleInputIfApplicable(oldInputStream);
                    oldInputStream = new DataPackInputStream(oldInputStream);
                    OutputStream outputStream = null;

                    try {
                        FileInfo patchedIndexFile = this.fileSystem.getFileInfo(Files.getFile(Files.PATCHED_INDEX));
                        outputStream = patchedIndexFile.newOutputStream();
                        outputStream = this.throttling.throttleOutputIfApplicable(outputStream);
                        outputStream = new BufferedOutputStream(outputStream);
                        // The output is wrapped from the inside out: throttling, then buffering,
                        // then the data-pack stream. The new compressed file's length is given to
                        // the data-pack stream.
                        outputStream = this.dataPackStreamProvider.getStream(outputStream, zFile.length(), false);
                        BinaryPatch patch;
                        try {
                            patch = this.binaryPatchProvider.get();
                            patch.extract(newInputStream, oldInputStream, outputStream, this.idxWriter.getUncompressedIndexSize());
                            this.currentProgress.clear();
                        } catch (RuntimeException ex) {
                            log4j.warn("Exception", ex);
                            IOException exception = new IOException(ex.getMessage());
                            exception.initCause(ex);
                            throw exception;
                        } catch (OutOfMemoryError er) {
                            System.gc();
                            Thread.yield();
                            this.logger.prlogErr(this.logMessages.getString("B_C_Out_of_memory"));
                            this.logger.logError(this.logMessages.getString("B_C_Out_of_memory"));
                            throw new BackupException("Out of memory error", er);
                        }

                        // The hash is stored only after extract returns normally, so a failed
                        // patch leaves the previous values in place.
                        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
                        String hexHash = HexConvert.binToHex(md5.digest());
                        settings.setString("patch.hash", hexHash);
                        settings.setString("patch.size", Long.toString(this.idxWriter.getUncompressedIndexSize()));
                        this.processStats.patchedIndexFileSize = patchedIndexFile.size();
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }

                    }
                } finally {
                    if (oldInputStream != null) {
                        oldInputStream.close();
                    }

                }
            } finally {
                if (newInputStream != null) {
                    newInputStream.close();
                }

            }

            log4j.debug("Patch index file complete");
        }
    }

    /**
     * Closing idxWriter finishes the compressed index on disk, after which its length is recorded
     * as indexFileSize. perform closes the writer again in its own finally block. Any failure
     * other than an interrupt becomes BackupException.
     */
    private void saveIndexFile() throws BackupException, InterruptedException {
        log4j.debug("Saving index file");

        try {
            this.idxWriter.close();
            File idxFileZ = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + AppFileTypes.CUSTOM_COMPRESSED_FILE.getExtensionWithDot());
            this.processStats.indexFileSize = idxFileZ.length();
        } catch (InterruptedIOException e) {
            InterruptedException exception = new InterruptedException("Saving index interrupted.");
            exception.initCause(e);
            throw exception;
        } catch (Exception e) {
            log4j.warn("Exception", e);
            this.logger.prlogErr(this.logMessages.getString("B_C_Unable_to_write_backup_file"));
            this.logger.logError(this.logMessages.getString("B_C_Unable_To_Write_Backup_Index"), e);
            throw new BackupException("Unable to write backup index", e);
        }
    }

    /**
     * Only the first successful call takes effect; later calls are ignored even when the id
     * differs. If the lookup fails, the field stays null and is only logged, so a later call can
     * try again.
     */
    @Override
    public void setBackupSet(BackupSetId id) {
        if (this.backupSet != null) {
            return;
        }

        try {
            this.backupSet = BackupSetManagerFactory.getInstance().getBackupSet(id);
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.logError("Could not determine active backup set from backup context", e);
            }
        }

    }

    /**
     * Resets snapshotOk, then leaves VSS unused when it is unavailable or disabled. If the context
     * already holds backup components, their volume map is reused and no new snapshot is taken.
     * Otherwise it creates components, starts a snapshot set and adds volumes. An interrupt aborts
     * and destroys the components and is rethrown; a VssException disables VSS for this run.
     */
    private void initVss() throws InterruptedException {
        this.vssContext.setSnapshotOk(false);
        if (!VSSFactory.isAvailable()) {
            log4j.debug("VSS not available");
        } else if (!this.vssEnabled.booleanValue()) {
            log4j.debug("VSS disabled");
        } else {
            log4j.debug("Initializing VSS snapshot");
            this.logger.prlog(this.logMessages.getString("B_C_Starting_VSS"));
            this.logger.logFine(this.logMessages.getString("B_C_Starting_VSS"));
            this.logger.flush();
            if (this.vssContext.getBackupComponents() != null) {
                log4j.debug("VSS snapshot already initialized");
                // Publishes the existing map through the shared holder so the resource layer reads
                // the same snapshot devices.
                this.vssVolMap.setValue(this.vssContext.getVolumeToSnapshotDeviceMap());
            } else {
                VssBackupComponents vssComps = VSSFactory.createVssBackupComponents();

                try {
                    vssComps.InitializeForBackup();
                    // Interrupts are checked between the slow VSS calls, so a cancel takes effect
                    // before the next step.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Vss initialisation interrupted.");
                    }

                    vssComps.StartSnapshotSet();
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Vss initialisation interrupted.");
                    }

                    this.initVssVolumes(vssComps);
                } catch (InterruptedException e) {
                    // Abort failures are only logged; Destroy still runs before the interrupt is
                    // rethrown.
                    try {
                        vssComps.AbortBackup();
                    } catch (VssException ex) {
                        log4j.warn("Failed to abort vss after user interrupt.");
                    }

                    vssComps.Destroy();
                    throw e;
                } catch (VssException ex) {
                    this.msgFormatter.applyPattern(this.logMessages.getString("B_C_VSS_not_initialized_TEMPLATE"));
                    String msg = this.msgFormatter.format(new Object[]{ex.getMessage()});
                    this.logger.logError(msg, ex);
                    this.logger.logWarning(this.logMessages.getString("B_C_VSS_disabled"));
                    vssComps.Destroy();
                    this.vssEnabled.setValue(false);
                }

                log4j.debug("VSS snapshot initialized");
            }
        }
    }

    /**
     * Adds to the snapshot set each root whose selection node may include something, whose drive
     * type is not 4, and which VSS supports. Keys are lower-cased root paths (a root "C:\" becomes
     * "c:\"), each mapped to the id returned by AddToSnapshotSet. A VssException for one volume
     * only skips that volume.
     */
    private void initVssVolumes(VssBackupComponents vssComps) throws InterruptedException, VssException {
        try {
            File[] vols = NativeFile.listRoots();
            Map<String, byte[]> guidMap = new TreeMap<>();

            for (File volume : vols) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Vss initialisation interrupted.");
                }

                try {
                    SelectionNode node = this.backupSet.findFileSystemSelectionNode(volume.getAbsolutePath(), false, false);
                    if (node != null && SelectionUtils.hasPotentialInclusion(node)) {
                        int dType = Win32FileNatives.nativeDriveType(volume.getAbsolutePath());
                        if (dType != 4 && vssComps.IsVolumeSupported(volume.getAbsolutePath())) {
                            guidMap.put(volume.getAbsolutePath().toLowerCase(), vssComps.AddToSnapshotSet(volume.getAbsolutePath()));
                            this.msgFormatter.applyPattern(this.logMessages.getString("B_C_VSS_Added_volume_TEMPLATE"));
                            String msg = this.msgFormatter.format(new Object[]{volume.getAbsolutePath()});
                            this.logger.logFine(msg);
                        }
                    }
                } catch (VssException vssEx) {
                    this.msgFormatter.applyPattern(this.logMessages.getString("B_C_VSS_Volume_not_added_TEMPLATE"));
                    String msg = this.msgFormatter.format(new Object[]{volume.getAbsolutePath()});
                    this.logger.logInfo(msg);
                }
            }

            // With no volumes added there is nothing to snapshot, so the components are aborted
            // and destroyed and VSS is turned off. If the first try throws, abort and destroy are
            // called once more, and a second failure reaches the outer catch.
            if (guidMap.isEmpty()) {
                try {
                    vssComps.AbortBackup();
                    vssComps.Destroy();
                } catch (Exception e) {
                    log4j.info("Failed to abort VSS snapshot (with no components)", e);
                    vssComps.AbortBackup();
                    vssComps.Destroy();
                }

                vssComps = null;
                this.vssEnabled.setValue(false);
            } else {
                // Runs only with at least one volume. The snapshot is created, then each id is
                // turned into its snapshot device path under the same lower-cased key.
                vssComps.SetState();
                vssComps.PrepareForBackup();
                vssComps.DoSnapshotSet();
                Map<String, String> map = new TreeMap<>();

                for (Map.Entry<String, byte[]> entry : guidMap.entrySet()) {
                    map.put(entry.getKey(), vssComps.GetSnapshotDevice(entry.getValue()));
                }

                // The context and the shared holder are filled only after every device was
                // resolved, so a failure earlier leaves no partial map.
                this.vssContext.setSnapshotOk(true);
                this.vssContext.setBackupComponents(vssComps);
                this.vssContext.setVolumeToSnapshotDeviceMap(map);
                this.vssVolMap.setValue(map);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (InterruptedIOException e) {
            InterruptedException exception = new InterruptedException("Vss initialisation interrupted.");
            exception.initCause(e);
            throw exception;
        } catch (Exception e) {
            this.msgFormatter.applyPattern(this.logMessages.getString("B_C_VSS_not_prepared_TEMPLATE"));
            String msg = this.msgFormatter.format(new Object[]{e.getMessage()});
            this.logger.logError(msg, e);
            this.logger.logWarning(this.logMessages.getString("B_C_VSS_disabled"));
            if (vssComps != null) {
                vssComps.AbortBackup();
                vssComps.Destroy();
            }

            this.vssEnabled.setValue(false);
        }

    }
}
