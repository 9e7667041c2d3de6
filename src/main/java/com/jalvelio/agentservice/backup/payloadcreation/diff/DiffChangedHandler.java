/*
 * Decides how a file that changed since the last backup is sent as a patch against its previous
 * indexed version, and builds that patch into the backup payload. The public changed method does
 * the checks before patching: it resolves the asset, rejects files below the size threshold or
 * that cannot be opened, and asks the diff strategy for an algorithm. The work then runs as a
 * retryable task through the payload retry controller. createPatch dispatches to a binary patch,
 * which diffs against a cached full copy of the old file, or to a delta-block patch, which
 * compares against stored block footprints. Each path is a chain of nested consumer callbacks that
 * closes with PatchEntryProducer.finish. Every failure that is not fatal comes back as a Result
 * carrying a ChangeError instead of being thrown.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.CurrentEntryListener;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryController;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.ontheflytx.RetryablePayloadTask;
import com.jalvelio.agentservice.backup.patching.DiffAlgorithmType;
import com.jalvelio.agentservice.backup.patching.DiffStrategy;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatch;
import com.jalvelio.agentservice.backup.patching.delta.Block;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlock;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintLoader;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;
import com.jalvelio.agentservice.backup.payloadcreation.assets.DiffBackupAssetProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.binary.BinaryPatchBaseItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.binary.BinaryPatchBaseItemConsumer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.binary.BinaryPatchChangedItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.binary.BinaryPatchChangedItemConsumer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.binary.BinaryPatchProducer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.BinaryPatchNewCacheItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.BinaryPatchOldFootprintsItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.CacheItemConsumer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.DeltaPatchChangedItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.DeltaPatchChangedItemConsumer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.DeltaPatchNewCacheItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.DeltaPatchOldFootprintsItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.DeltaPatchProducer;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.NewCacheItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.OldFootprintsItem;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.OldFootprintsItemConsumer;
import com.jalvelio.agentservice.cache.InCacheRule;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.text.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * Handles one changed file per call to changed. Every collaborator is passed in through the
 * constructor, and per-file item objects are created fresh on each patch attempt.
 */
public class DiffChangedHandler {
   
	/**
	 * Internal diagnostic logger, separate from the framework logger field that carries
	 * user-facing, localized backup log messages.
	 */
	private final Logger log4j = Logger.getLogger(DiffChangedHandler.class);

    private final PayloadTarget payloadTarget;
    private final CacheTarget deltaPatchCacheTarget;
    private final CacheTarget binaryPatchCacheTarget;
    private final DiffStrategy diffStrategy;
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final Checksums checksums;
    private final LockedExceptionCheck lockedCheck;
    private final FileCache fileCache;
    private final DiffBackupAssetProvider assetProvider;
    /**
     * Supplies the binary diff algorithm; get() is called once for each binary patch that is
     * actually computed.
     */
    private Provider<BinaryPatch> binaryPatchAlgorithmProvider;
    /**
     * Files whose new size is strictly below this value are not patched, e.g. with 1024 a
     * 1023-byte file returns TooSmall while a 1024-byte file goes on.
     */
    private int patchMinFileSize;
    private final InCacheRule inCacheRule;
    /**
     * Localized fragments used to build the "patched" log line, wrapped in spaces so they join
     * cleanly with the path and the sizes.
     */
    private final String strTo;
    private String patchingStr;
    private String strPatched;
    private final CurrentEntryListener currentEntryListener;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamBuilderFactory patchDataPackStreamBuilderFactory;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;
    private final PayloadRetryController payloadRetryController;
    /**
     * Built in the constructor from the logger, message bundle and checksums. Creates
     * MessageDigest instances for a hash type and is shared with every BinaryPatchBaseItem.
     */
    private final MessageDigestProvider messageDigestProvider;
    /**
     * Retry check handed to every item object, so that they all follow the controller's
     * retry-enabled policy.
     */
    private final PayloadRetryCheck retryCheck = PayloadRetryController.RetryEnabledCheck;
    
    /**
     * Stores the collaborators, derives the digest provider and looks up the localized strings
     * once, so no bundle lookup happens per file.
     */
    public DiffChangedHandler(com.jalvelio.agentframework.logging.Logger logger,
                                MessageBundle logMessages,
                                Provider<BinaryPatch> binaryPatchAlgorithmProvider,
                                PayloadTarget payloadTarget,
                                CacheTarget deltaPatchCacheTarget,
                                CacheTarget binaryPatchCacheTarget,
                                CurrentEntryListener currentEntryListener,
                                Checksums checksums,
                                DiffStrategy diffStrategy,
                                LockedExceptionCheck lockedCheck,
                                FileCache fileCache,
                                int patchMinFileSize,
                                DecoupledStreamProvider decoupledStreamProvider,
                                DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider,
                                DataPackStreamBuilderFactory patchDataPackStreamBuilderFactory,
                                DiffBackupAssetProvider assetProvider,
                                PayloadRetryController payloadRetryController,
                                InCacheRule inCacheRule) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.binaryPatchAlgorithmProvider = binaryPatchAlgorithmProvider;
        this.binaryPatchCacheTarget = binaryPatchCacheTarget;
        this.currentEntryListener = currentEntryListener;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        this.patchDataPackStreamBuilderFactory = patchDataPackStreamBuilderFactory;
        this.payloadTarget = payloadTarget;
        this.deltaPatchCacheTarget = deltaPatchCacheTarget;
        this.checksums = checksums;
        this.diffStrategy = diffStrategy;
        this.lockedCheck = lockedCheck;
        this.fileCache = fileCache;
        this.assetProvider = assetProvider;
        this.payloadRetryController = payloadRetryController;
        this.patchMinFileSize = patchMinFileSize;
        this.inCacheRule = inCacheRule;
        messageDigestProvider = new MessageDigestProvider(logger, logMessages, checksums);
        patchingStr = logMessages.getString("B_C_Patching");
        // The trailing space lets the display path follow directly, giving a line like "Patched
        // <path> (b, 10 MB to 200 KB)" in the localized wording.
        this.strPatched = logMessages.getString("B_C_Patched") + " ";
        this.strTo=" " + logMessages.getString("B_C_To") + " ";
    }


    /**
     * Wraps createPatch in a RetryablePayloadTask and runs it through the retry controller against
     * the payload target. RetryableException is not caught inside evaluate, so it reaches the
     * controller, which decides whether to run the task again.
     */
    private Result<PayloadEntryConsumeHandle, ChangeError> patchWithRetries(final DiffAlgorithmType algorithmType,
                                             final BackupAssetItem assetItem,
                                             final IndexRowEntryI oldEntry,
                                             final long size,
                                             final long lastModified,
                                             final MetaData meta,
                                             final ExtraData extra) throws BackupException, InterruptedException {
        final RetryablePayloadTask<Result<PayloadEntryConsumeHandle, ChangeError>> task = new RetryablePayloadTask<Result<PayloadEntryConsumeHandle, ChangeError>>() {
            @Override
            public Result<PayloadEntryConsumeHandle, ChangeError> evaluate() throws RetryableException, BackupException, InterruptedException {
                try {
                    // Set again on every attempt, so a retried patch shows up again in the
                    // current-entry display.
                    currentEntryListener.currentEntry(patchingStr + ' ' + assetItem.getDisplayPath());
                    return createPatch(oldEntry, algorithmType, assetItem, size, lastModified, meta, extra);
                } catch (OutOfMemoryError error) {
                    System.gc();
                    Thread.yield();
                    logger.prlogErr(logMessages.getString("B_C_Out_of_memory"));
                    logger.logError(logMessages.getString("B_C_Out_of_memory"));
                    throw new BackupException("Out of memory error", error);
                } catch (RuntimeException ex) {
                    log4j.error("Uncaught runtime exception.", ex);
                    logger.logWarning(logMessages.getString("B_C_Unable_To_Patch_File")
                                      + " " + assetItem.getDisplayPath() + ", "
                                      + logMessages.getString("B_C_Full_Copy_Will_Be_Sent") + " (" + ex.getMessage() + ")");
                    return Result.createError(ChangeError.create(ChangeErrorReason.UnableToPatch));
                }
            }
        };

        return payloadRetryController.execute(payloadTarget, task);
    }

    /**
     * Create any type of patch.
     *
     * @param oldEntry       the indexed entry representing the previous version of the file
     * @param algorithmType  the patch algorithm to use (binary patch or delta patch)
     * @param assetItem      the item to patch
     * @param size           size of item to patch, in bytes
     * @param lastModified   last modified date of the item to patch
     * @param meta           the filesystem state
     * @param extra          the extra metadata
     * @return the created patch
     * @throws InterruptedException if this file backup was interrupted
     * @throws BackupException      for any backup problem
     * @throws RetryableException   on any condition where the payload may be retried
     */
    private Result<PayloadEntryConsumeHandle, ChangeError> createPatch(IndexRowEntryI oldEntry,
                              DiffAlgorithmType algorithmType,
                              BackupAssetItem assetItem,
                              long size,
                              long lastModified,
                              MetaData meta,
                              ExtraData extra) throws BackupException, RetryableException, InterruptedException {

        // The producer is built first because create gives the new index entry that the payload
        // handle is keyed on. finish, called at the end of the patch chain, fills in its sizes,
        // which the log lines below then read.
        final PatchEntryProducer patchEntryProducer = new PatchEntryProducer(checksums, oldEntry, size, lastModified, meta, extra);
        final IndexRowEntryI entry = patchEntryProducer.create(algorithmType);
        PayloadEntry payloadEntryHandle = payloadTarget.getEntryHandleFor(entry);
        // The output data pack follows the asset's encryption flag and index path. The new file
        // size is given as the estimated size, even though a patch is usually smaller.
        DataPackStreamBuilder outputDataPackStreamBuilder = patchDataPackStreamBuilderFactory.createBuilder()
                .setEncrypted(assetItem.isEncrypted())
                .setName(assetItem.getIndexPath())
                .setEstimatedSize(size);

        final Result<PayloadEntryConsumeHandle, ChangeError> patchResult;
        switch (algorithmType) {
            case BINARY_PATCH:
                patchResult = doBinaryPatch(oldEntry, assetItem, size, payloadEntryHandle, patchEntryProducer, outputDataPackStreamBuilder);
                break;
            // A delta-block patch cannot start without old footprints. If neither a footprint file
            // nor a cached copy exists, the CacheEntryMissing error is passed straight back.
            case DELTA_BLOCK: {
                final Result<OldFootprintsItem, ChangeError> oldFootprintsItemResult = getFootprintsItem(algorithmType,assetItem.getDisplayPath(), oldEntry);
                if (oldFootprintsItemResult.isError()) {
                    return Result.castError(oldFootprintsItemResult);
                }
                final OldFootprintsItem oldFootprintsItem = oldFootprintsItemResult.getValue();
                final Transform<Block, Hash> blockHashTransform = deltaBlockAlgorithmProvider.getBlockHashTransform();
                // Writes the new file's block hashes to the delta-patch cache target while
                // patching, so the next backup has footprints to diff against.
                NewCacheItem newCacheItem = new DeltaPatchNewCacheItem(logger, logMessages, retryCheck, deltaPatchCacheTarget,blockHashTransform);
                patchResult = doDeltaBlockPatch(assetItem, size, payloadEntryHandle, outputDataPackStreamBuilder, oldFootprintsItem, newCacheItem,patchEntryProducer);
                break;
            }
            default:
                // Only the two known algorithm types are handled; any other value is a programming
                // error rather than a ChangeError.
                throw new UnsupportedOperationException("Unknown patch algorithm: " + algorithmType);
        }

        if (patchResult.isError()) {
            return Result.castError(patchResult);
        }

        final PayloadEntryConsumeHandle result = patchResult.getValue();
		// The log tag follows the requested algorithm, so a binary request that fell back to
		// delta-block patching inside doBinaryPatch is still logged with "b".
		if (algorithmType == DiffAlgorithmType.BINARY_PATCH) {
			logger.logFine(
					this.strPatched + assetItem.getDisplayPath()
							+ " (b, " + FormatUtils.formatDiskSize(entry.getResultSize())
							+ this.strTo
							+ FormatUtils.formatDiskSize(entry.getCompressedPayloadSize())
							+ ")");
		} else {
			logger.logFine(
					this.strPatched + assetItem.getDisplayPath()
							+ " (d, " + FormatUtils.formatDiskSize(entry.getResultSize())
							+ this.strTo
							+ FormatUtils.formatDiskSize(entry.getCompressedPayloadSize())
					+ ")");
		}
        return Result.createSuccess(result);
    }


    /**
     * Add a changed item patch entry for the specified file, and handle retries.
     *
     * @param oldEntry       the indexed entry representing the previous version of the file
     * @param size           size of the file in bytes
     * @param lastModified   last modified date of the file
     * @param meta           filesystem metadata for the file
     * @param extra          extra metadata for the file
     * @return the payload entry for the backup of the changed item
     * @throws InterruptedException on an interrupt call
     */
    public Result<PayloadEntryConsumeHandle, ChangeError> changed(IndexRowEntryI oldEntry,
                                                              long size,
                                                              long lastModified,
                                                              MetaData meta,
                                                              ExtraData extra) throws BackupException, InterruptedException {
        // Entry point for one changed file. It returns an error Result for every reason the file
        // is not patched, and throws only for interruption or a BackupException.
        if (log4j.isDebugEnabled()) {
            log4j.debug("Adding patch entry: " + oldEntry.getName());
        }

        // An asset lookup that fails with a SkipReason is wrapped in a ChangeError so that the
        // caller sees a single error type.
        final Result<BackupAssetItem, SkipReason> assertResult = assetProvider.getAssetItem(oldEntry.getName(), meta, extra);
        if (assertResult.isError()) {
            return Result.createError(ChangeError.create(assertResult.getError()));
        }

        BackupAssetItem assetItem = assertResult.getValue();

        // The display is updated before the size check, so files rejected as too small still
        // appear as the current entry briefly.
        currentEntryListener.currentEntry(patchingStr + ' ' + assetItem.getDisplayPath());

        if (size < patchMinFileSize) {
            return Result.createError(ChangeError.create(ChangeErrorReason.TooSmall));
        }

        if (log4j.isDebugEnabled()) {
            log4j.debug("old size: " + oldEntry.getAssetSize()
                    + " old date:" + oldEntry.getDate()
                    + " new size: " + size + " new date: " + lastModified);
        }

        // Opening the stream tests that the file is readable before any patch work starts. An
        // interrupted read becomes an InterruptedException with the original as its cause, and any
        // other I/O failure becomes a skip.
        try {
            assetItem.getInputStream();
        } catch (InterruptedIOException ex) {
            InterruptedException interruptedException = new InterruptedException("Patch interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        } catch (IOException e) {
            logger.logWarning(logMessages.getString("B_C_Unable_To_Open_File") + oldEntry.getName() + ", reason:" + e.getMessage());
            return Result.createError(ChangeError.create(SkipReason.valueOf("skipped.unable.to.open.file")));
        }

        // The strategy chooses between binary and delta-block patching from the old entry's name
        // and the new size.
        final DiffAlgorithmType algorithmType = diffStrategy.algorithmForFile(oldEntry.getName(), size);
        return patchWithRetries(algorithmType, assetItem, oldEntry, size, lastModified, meta, extra);
    }

    /**
     * Returns an item backed by the stored delta footprint file if that file exists in the file
     * cache, otherwise null. The old hash comes from the index entry's recorded hash type and data
     * hash and is not recomputed.
     */
    private OldFootprintsItem tryGetDeltaPatchOldFootprintsItem(final String entryDisplayPath, final IndexRowEntryI oldEntry) {
        if (log4j.isDebugEnabled()) {
            log4j.debug("Looking for delta patch footprint file in cache for: " + entryDisplayPath);
        }

        final File fpFile = fileCache.getFootprintPath(oldEntry);
        if (fpFile.exists()) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Found delta patch footprint file in cache for: " + entryDisplayPath);
            }
            final DeltaBlockFootprintLoader footprintsLoader = deltaBlockAlgorithmProvider.getFootprintsLoader();
            final Hash hash = Hash.valueOf(oldEntry.getHashType(), oldEntry.getDataHash());
            return new DeltaPatchOldFootprintsItem(logger, logMessages, retryCheck, footprintsLoader, fpFile, new ConstantHashProvider(hash));
        }

        return null;
    }

    /**
     * Returns an item that derives footprints from the full cached copy of the old file, or null
     * if no copy is cached. The digest matches the old entry's hash type, so the old hash can be
     * computed while the copy is read.
     */
    private OldFootprintsItem tryGetBinaryPatchOldFootprintsItem(final String entryDisplayPath, final IndexRowEntryI oldEntry) throws BackupException {
        if (log4j.isDebugEnabled()) {
            log4j.debug("Looking up binary patch footprint file in cache for: " + entryDisplayPath);
        }

        if (fileCache.inCache(oldEntry)) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Found binary patch footprint file in cache for: " + entryDisplayPath);
            }
            final MessageDigest oldHashDigest = messageDigestProvider.createDigest(oldEntry.getHashType());
            return new BinaryPatchOldFootprintsItem(logger, logMessages, retryCheck, fileCache, decoupledStreamProvider, deltaBlockAlgorithmProvider.getBlockHashTransform(), oldEntry, oldHashDigest);
        }

        return null;
    }

    /**
     * Looks for old footprints in a fixed order: the delta footprint file first, then the binary
     * cached copy. If the source found differs from the requested algorithm, a conversion message
     * is logged, but the item is still used.
     */
    private Result<OldFootprintsItem, ChangeError> getFootprintsItem(final DiffAlgorithmType algorithmType, final String entryDisplayPath, final IndexRowEntryI oldEntry) throws BackupException {

        OldFootprintsItem item = tryGetDeltaPatchOldFootprintsItem(entryDisplayPath, oldEntry);
        if (item != null) {
            if (algorithmType == DiffAlgorithmType.BINARY_PATCH) {
                final String msg = logMessages.getString("B_C_Converting_delta_footprint_to_binary_cache_file") + " " + entryDisplayPath;
                log4j.info(msg);
                logger.logInfo(msg);
            }
            return Result.createSuccess(item);
        }

        // Reached from doBinaryPatch only when the cached copy is absent. In that case this lookup
        // finds nothing, so that path relies on a delta footprint file being present.
        item = tryGetBinaryPatchOldFootprintsItem(entryDisplayPath, oldEntry);
        if (item != null) {
            if (algorithmType == DiffAlgorithmType.DELTA_BLOCK) {
                final String msg = logMessages.getString("B_C_Converting_binary_cache_to_delta_footprint_file") + " " + entryDisplayPath;
                log4j.info(msg);
                logger.logInfo(msg);
            }
            return Result.createSuccess(item);
        }

    	// The rule works from the old entry's date, indexed size and mandatory-patch flag. It only
    	// decides whether the missing cache entry deserves a warning; the result is
    	// CacheEntryMissing either way.
    	boolean mustHaveCopyInCache;
    	try {
    		mustHaveCopyInCache = inCacheRule.mustHaveCopyInCache(oldEntry.getDate(), oldEntry.getIndexedSize(), oldEntry.isMandatoryPatchFile());
    	} catch (Exception ex) {
    		log4j.error("Error working out rule", ex);
    		log4j.error(oldEntry.toString());
    		throw ex;
    	}
        // Warnings are written only when the rule says a copy was required. Otherwise a missing
        // cache entry is treated as an expected case and stays silent.
        if (mustHaveCopyInCache) {
            switch (algorithmType){
                case BINARY_PATCH:
                    final String msg = logMessages.getString("B_C_Binary_patch_cache_file_not_found_in_cache") + " " + entryDisplayPath;
                    log4j.warn(msg);
                    logger.logWarning(msg);

                    break;
                case DELTA_BLOCK:
                    final String msg2= logMessages.getString("B_C_Footprint_file_not_found_in_cache") + " " + entryDisplayPath;
                    log4j.warn(msg2);
                    logger.logWarning(msg2);
                    break;
                // Unreachable for the two known types. It guards against a new enum value being
                // added without a matching message.
                default:
                    throw new IllegalStateException("Unknown algorithm type: " + algorithmType);
            }
        }
        return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryMissing));
    }

    /**
     * Do a delta block patch.
     */
    private Result<PayloadEntryConsumeHandle, ChangeError> doDeltaBlockPatch(final BackupAssetItem assetItem,
                               final long size,
                               final PayloadEntry payloadEntryHandle,
                               final DataPackStreamBuilder outputDataPackStreamBuilder,
                               final OldFootprintsItem oldFootprintsItem,
                               final NewCacheItem newCacheItem,
                               final PatchEntryProducer resultItem) throws RetryableException, InterruptedException, BackupException {
        // Builds the patch as nested callbacks, each layer opening a resource and handing it
        // inward. Old block hashes are read, then the new file, then a cache sink for the new
        // footprints, then the patch producer writes into the payload, and finish records the
        // sizes. Each layer returns the inner Result outward unchanged unless it fails.
        final DeltaBlock deltaBlock = deltaBlockAlgorithmProvider.getPatchCalculator();
        final DeltaPatchChangedItem changedItem = new DeltaPatchChangedItem(logger, logMessages, checksums, lockedCheck, decoupledStreamProvider, retryCheck);
        final PatchPayloadItem payloadItem = new DeltaBlockPatchPayloadItem(
                logger,
                logMessages,
                decoupledStreamProvider,
                outputDataPackStreamBuilder,
                retryCheck, lockedCheck);
        // Shared by both algorithms: newCacheItem decides whether the new file's cache output is
        // delta footprints or a binary cached copy.
        return oldFootprintsItem.read(assetItem, new OldFootprintsItemConsumer() {
            @Override
            public Result<PayloadEntryConsumeHandle, ChangeError> consume(final BlockHashes oldHashes, final Provider<Hash> oldHash) throws RetryableException, InterruptedException {
                return changedItem.read(assetItem, size, new DeltaPatchChangedItemConsumer() {
                    @Override
                    public Result<PayloadEntryConsumeHandle, ChangeError> consume(final InputStream newInputStream, final CounterInputStream newCounterInputStream) throws RetryableException, InterruptedException {
                        return newCacheItem.write(payloadEntryHandle, size, newCounterInputStream, new CacheItemConsumer() {
                            @Override
                            public Result<PayloadEntryConsumeHandle, ChangeError> consume(final CacheSink cacheSink) throws RetryableException, InterruptedException {
                                // The producer compares the new stream's blocks with the old
                                // hashes and feeds the cache sink at the same time. It is told
                                // whether the old footprints must be drained completely to get an
                                // accurate base size and old hash.
                                final PatchProducer patchProducer = new DeltaPatchProducer(
                                        deltaBlock,
                                        oldHashes.iterator(),
                                        newInputStream,
                                        cacheSink,
                                        size,
                                        oldFootprintsItem.isDrainRequiredForAccurateBaseSizeAndOldHash());
                                return payloadItem.write(assetItem, size, payloadEntryHandle, patchProducer, new PatchPayloadItemConsumer() {
                                    @Override
                                    public Result<Boolean, ChangeError> consume(IndexRowEntryI entry, int crc, long uncompressedPayloadSize, long compressedPayloadSize) throws InterruptedException {
                                        // Bytes read and the old hash are fetched only after the
                                        // payload is written, so the counter reflects everything
                                        // consumed during patching and a hash derived from
                                        // draining the old data is complete.
                                        return resultItem.finish(entry,
                                                newCounterInputStream.getBytesRead(),
                                                oldHashes.getBaseSizeBytes(),
                                                oldHash.get(),
                                                crc,uncompressedPayloadSize,compressedPayloadSize);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Do a binary patch.
     *
     * @param oldEntry       the indexed entry representing the previous version of the file
     */
	private Result<PayloadEntryConsumeHandle, ChangeError> doBinaryPatch(
			final IndexRowEntryI oldEntry,
			final BackupAssetItem assetItem,
			final long size,
			final PayloadEntry payloadEntryHandle,
			final PatchEntryProducer resultItem,
			final DataPackStreamBuilder outputDataPackStreamBuilder)
			throws RetryableException, InterruptedException, BackupException {
    	
    	// Without a cached old copy no binary diff is possible, so this falls back to delta-block
    	// patching against whatever footprints exist. A BinaryPatchNewCacheItem stores the new
    	// file so that the next backup can binary-patch.
    	if (!fileCache.inCache(oldEntry)) {
            final Result<OldFootprintsItem, ChangeError> oldFootprintsItemResult = getFootprintsItem(DiffAlgorithmType.BINARY_PATCH, assetItem.getDisplayPath(), oldEntry);
    		if (oldFootprintsItemResult.isError()) {
    			return Result.castError(oldFootprintsItemResult);
    		}
    		
    		OldFootprintsItem oldFootprintsItem = oldFootprintsItemResult.getValue();
    		NewCacheItem newCacheItem = new BinaryPatchNewCacheItem(logger, logMessages, retryCheck, binaryPatchCacheTarget, size, decoupledStreamProvider, outputDataPackStreamBuilder);
    		return doDeltaBlockPatch(assetItem, size, payloadEntryHandle, outputDataPackStreamBuilder, oldFootprintsItem, newCacheItem, resultItem);
    	}

    	// The base item opens the cached old copy and hashes it as it is read. The changed item
    	// opens the new file; both expose counting streams for the final sizes.
    	final BinaryPatchBaseItem baseItem = new BinaryPatchBaseItem(logger, logMessages, fileCache, decoupledStreamProvider, retryCheck, messageDigestProvider);
        final BinaryPatchChangedItem changedItem = new BinaryPatchChangedItem(logger, logMessages, decoupledStreamProvider, checksums, retryCheck);
        final PatchPayloadItem payloadItem = new BinaryPatchPayloadItem(logger, logMessages, decoupledStreamProvider, outputDataPackStreamBuilder, retryCheck, lockedCheck);
        return baseItem.read(oldEntry, assetItem, new BinaryPatchBaseItemConsumer() {
            @Override
            public Result<PayloadEntryConsumeHandle, ChangeError> consume(final InputStream oldInputStream, final Provider<Hash> oldHash, final CounterInputStream oldCounterInputStream) throws RetryableException, InterruptedException {
                return changedItem.read(assetItem, size, new BinaryPatchChangedItemConsumer() {
                    @Override
                    public Result<PayloadEntryConsumeHandle, ChangeError> consume(final InputStream newInputStream, final CounterInputStream newCounterInputStream) throws RetryableException, InterruptedException {
                        // A fresh algorithm instance is taken for each patch. The producer takes
                        // the new stream before the old one.
                        final BinaryPatchProducer patchProducer = new BinaryPatchProducer(binaryPatchAlgorithmProvider.get(), newInputStream, oldInputStream, size);
                        
                        return payloadItem.write(assetItem, size, payloadEntryHandle, patchProducer, new PatchPayloadItemConsumer() {
                            @Override
                            public Result<Boolean, ChangeError> consume(IndexRowEntryI entry, int crc, long uncompressedSize, long compressedSize) throws InterruptedException {
                                // Here the base size is taken from how many bytes were actually
                                // read from the cached old copy, rather than from a footprint
                                // record as on the delta path.
                                return resultItem.finish(entry,
                                        newCounterInputStream.getBytesRead(),
                                        oldCounterInputStream.getBytesRead(),
                                        oldHash.get(),
                                        crc,
                                        uncompressedSize,
                                        compressedSize);
                            }
                        });
                    }
                });
            }
        });
    }
}
