/*
 * Collects the long-lived collaborators of a backup run once and then builds
 * BackupPayloadProcessor instances from them on demand. The constructor only stores its 29
 * arguments. createProcessor adds the five values that vary per call: statistics, index model,
 * mandatory-file check, process statistics and progress listeners. It passes everything
 * positionally into a new processor. Each stored field is handed over as the same reference on
 * every call, so all processors built by one factory share the same state, progress, settings and
 * stream-provider objects. No argument is checked for null here, so a null collaborator reaches
 * the processor unchanged.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.backup.BackupCallback;
import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.indexing.IndexingEventDispatcher;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.BackupProgressListener;
import com.jalvelio.agentservice.backup.BackupTarget;
import com.jalvelio.agentservice.backup.WritableDiskCheckImpl;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryController;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.LockedExceptionCheck;
import com.jalvelio.agentservice.filesystem.FileSystem;
import com.jalvelio.agentservice.snapshotbackup.verifier.SnapshotVerifier;
import com.jalvelio.util.stream.DelegatingProgress;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.SplitProgress;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.vss.VssContext;

import java.util.List;

public class BackupPayloadProcessorFactory {

    /**
     * Every field is final and assigned once in the constructor, and the class keeps no other
     * state. createProcessor can therefore be called repeatedly, and its result depends only on
     * its own arguments and these stored references.
     */
    private final Logger logger;
    private final MessageBundle logMessages;
    private final MessageBundle resMessages;
    private final VssContext vssContext;
    private final BackupTarget backupTarget;
    private final BackupCallback backupCallback;
    private final BackupEventDispatcher backupProcessManager;
    private final BackupProcessor backupProcessor;
    private final FileSystem fileSystem;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamProvider dataPackStreamProvider;
    private final DataPackStreamBuilderFactory dataPackStreamBuilderFactory;
    private final UserSettingsManager userSettingsManager;
    private final BackupSetI backupSet;
    /**
     * The three progress references (total, payload split and current) are forwarded unchanged to
     * each processor, so progress reported by successive processors lands on the same objects.
     */
    private final DelegatingProgress totalProgress;
    private final SplitProgress payloadProgress;
    private final Progress currentProgress;
    /**
     * The same BackupProcessState reference goes to every processor this factory creates, so any
     * change one processor makes through it is visible to the next.
     */
    private final BackupProcessState state;
    private final BackupAnalysisI backupAnalysis;
    private final PayloadRetryController payloadRetryController;
    private final Settings settings;
    private final RunContextI runContext;
    private final DisplayNameResolver displayNameResolver;
    private final FileCache fileCache;
    private final LockedExceptionCheck diffUtil;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;
    private final WritableDiskCheckImpl writableDiskCheck;
    private final IndexingEventDispatcher indexingEventDispatcher;
    private final SnapshotVerifier snapshotVerifier;

    /**
     * Parameter order differs from both the field order and the order createProcessor uses.
     * Neighbouring parameters can share a type: logMessages and resMessages are both
     * MessageBundle. Swapping them at a call site still compiles and silently mixes up log and
     * resource messages.
     */
    public BackupPayloadProcessorFactory(
            Logger logger, MessageBundle logMessages, MessageBundle resMessages,
            VssContext vssContext, BackupTarget backupTarget,
            BackupCallback backupCallback, BackupEventDispatcher backupProcessManager,
            BackupProcessor backupProcessor, FileSystem fileSystem,
            DecoupledStreamProvider decoupledStreamProvider, DataPackStreamProvider dataPackStreamProvider, DataPackStreamBuilderFactory dataPackStreamBuilderFactory,
            BackupAnalysisI backupAnalysis, BackupProcessState state,
            DelegatingProgress totalProgress, SplitProgress payloadProgress,
            Progress currentProgress, BackupSetI backupSet,
            UserSettingsManager userSettingsManager, PayloadRetryController payloadRetryController,
            Settings settings, RunContextI runContext,
            DisplayNameResolver displayNameResolver, FileCache fileCache,
            LockedExceptionCheck diffUtil, DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider,
            WritableDiskCheckImpl writableDiskCheck,
            IndexingEventDispatcher indexingEventDispatcher, SnapshotVerifier snapshotVerifier) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.resMessages = resMessages;
        this.vssContext = vssContext;
        this.backupTarget = backupTarget;
        this.backupCallback = backupCallback;
        this.backupProcessManager = backupProcessManager;
        this.backupProcessor = backupProcessor;
        this.fileSystem = fileSystem;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.dataPackStreamProvider = dataPackStreamProvider;
        this.dataPackStreamBuilderFactory = dataPackStreamBuilderFactory;
        this.backupAnalysis = backupAnalysis;
        this.state = state;
        this.totalProgress = totalProgress;
        this.payloadProgress = payloadProgress;
        this.currentProgress = currentProgress;
        this.backupSet = backupSet;
        this.userSettingsManager = userSettingsManager;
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
     * Builds a fresh processor on each call, with nothing cached or reused between calls, so two
     * calls yield two separate processor objects over the same shared collaborators. The five
     * parameters are the only per-run inputs, and backupProgressListeners is passed on as the same
     * list object.
     */
    public BackupPayloadProcessor createProcessor(
            BackupStats backupStats, IndexModel indexModel, IsMandatoryCheck isMandatoryCheck,
            BackupProcessStats backupProcessStats, List<BackupProgressListener> backupProgressListeners) {
        // Arguments are positional and must match BackupPayloadProcessor's constructor exactly.
        // Per-call values are interleaved with stored fields: backupStats comes first, then state,
        // indexModel, isMandatoryCheck and backupSet, with backupProcessStats placed between
        // backupProcessor and fileSystem. Adding a collaborator means changing this factory's
        // constructor, its field list and this call together.
        BackupPayloadProcessor backupPayloadProcessor = new BackupPayloadProcessor(backupStats, state, indexModel, isMandatoryCheck, backupSet,
                userSettingsManager, backupProgressListeners, backupCallback, backupTarget, backupAnalysis,
                logger, vssContext, logMessages, resMessages, totalProgress, payloadProgress, currentProgress,
                backupProcessManager, backupProcessor, backupProcessStats, fileSystem, decoupledStreamProvider,
                dataPackStreamProvider, dataPackStreamBuilderFactory, payloadRetryController, settings, runContext,
                displayNameResolver, fileCache, diffUtil, deltaBlockAlgorithmProvider, writableDiskCheck,
                indexingEventDispatcher, snapshotVerifier
        );

        return backupPayloadProcessor;
    }

}
