/*
 * Receives the per-entry callbacks of a diff-based backup pass, routes each to a dedicated handler
 * for added, changed, removed, resting or inline entries, and records the outcome in the shared
 * BackupProcessStats. After most delegations it tests and clears the thread's interrupt flag with
 * Thread.interrupted and throws InterruptedException if it was set. A changed file is patched when
 * possible. A skip keeps the old entry as resting, while a change error cleans the file cache as
 * its reason says and falls back to the same full-add path that fileAdded uses.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.ResourceDiffHandler;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.payloadcreation.PayloadFilePrepErrorHandler;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.backgroundtx.PayloadEntryAddedListener;
import com.jalvelio.agentservice.backup.patching.DiffAlgorithmType;
import com.jalvelio.agentservice.backup.patching.DiffStrategy;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.stream.SplitProgress;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class DiffHandler implements ResourceDiffHandler
{
    private static final Logger log = Logger.getLogger(DiffHandler.class);
    private final MessageFormat msgFormatter = new MessageFormat("");
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final BackupProcessStats stats;
    private final DiffAddedHandler addedHandler;
    private final DiffChangedHandler changedHandler;
    private final DiffRemovedHandler removedHandler;
    private final DiffRestingHandler restingHandler;
    private final DiffInlineHandler inlineHandler;
    private final Command cleanupCommand;
    private final PayloadEntryAddedListener payloadEntryAddedListener;
    private final FileCache fileCache;
    private final DiffStrategy diffStrategy;
    /**
     * Tracks the file being processed: it is reset to the file's size when the file starts, then
     * moved by skipCurrent on a skip or by restartCurrent before a fallback re-add.
     */
    private final SplitProgress payloadProgress;
    private final RunContextI runContext;

    @SuppressWarnings("squid:S00107")
    public DiffHandler(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, BackupProcessStats stats,
                       DiffAddedHandler addedHandler, DiffChangedHandler changedHandler, DiffRemovedHandler removedHandler,
                       DiffRestingHandler restingHandler, DiffInlineHandler inlineHandler, Command cleanupCommand,
                       PayloadEntryAddedListener payloadEntryAddedListener, FileCache fileCache,
                       DiffStrategy diffStrategy, SplitProgress payloadProgress, RunContextI runContext)
    {
        this.logger = logger;
        this.logMessages = logMessages;
        this.stats = stats;
        this.addedHandler = addedHandler;
        this.changedHandler = changedHandler;
        this.removedHandler = removedHandler;
        this.restingHandler = restingHandler;
        this.inlineHandler = inlineHandler;
        this.cleanupCommand = cleanupCommand;
        this.payloadEntryAddedListener = payloadEntryAddedListener;
        this.fileCache = fileCache;
        this.diffStrategy = diffStrategy;
        this.payloadProgress = payloadProgress;
        this.runContext = runContext;
    }

    /**
     * newFilesCount rises before the inline handler runs and addedFilesCount rises after it
     * returns, whatever the Result holds. An interrupt in between leaves the two counts apart, and
     * unlike the other add callbacks this one never calls progress.
     */
    @Override
    public Result<IndexRowEntryI, SkipReason> inline(String indexPath, long lastModified, MetaData meta, ExtraData extra) throws InterruptedException
    {
        stats.newFilesCount++;
        Result<IndexRowEntryI, SkipReason> result = inlineHandler.inline(indexPath, lastModified, meta, extra);
        if (Thread.interrupted()) throw new InterruptedException("Inline interrupted.");
        stats.addedFilesCount++;
        return result;
    }

    /**
     * On an error result only the warning key is recorded; addedDirsCount and progress move only
     * on success.
     */
    @Override
    public Result<IndexRowEntryI, SkipReason> directoryAdded(String absoluteFileName, long lastModified, MetaData meta, ExtraData extra) throws BackupException, InterruptedException
    {
        stats.newDirsCount++;
        Result<IndexRowEntryI, SkipReason> result = addedHandler.newDirectory(absoluteFileName, lastModified, meta, extra);
        if (Thread.interrupted()) throw new InterruptedException("Add interrupted.");
        if (result.isError())
        {
            stats.addWarning(result.getError().getWarningKey());
            return result;
        }
        stats.addedDirsCount++;
        progress();
        return result;
    }

    @Override
    public Result<IndexRowEntryI, SkipReason> fileAdded(final String absoluteFileName, long size, long lastModified, MetaData meta, ExtraData extra) throws BackupException, InterruptedException
    {
        stats.newFilesCount++;
        payloadProgress.resetCurrent(size);
        return addFileInternal(absoluteFileName, size, lastModified, meta, extra);
    }

    /**
     * Shared by fileAdded and by both full-add paths of fileChanged. The finally block counts the
     * file in progress on success, on a skip, or on an exception inside the try. An interrupt
     * detected right after the added handler returns throws before the try and so skips that
     * count.
     */
    private Result<IndexRowEntryI, SkipReason> addFileInternal(String absoluteFileName, long size, long lastModified, MetaData meta, ExtraData extra) throws BackupException, InterruptedException
    {
        Result<PayloadEntryConsumeHandle, SkipReason> result = addedHandler.added(absoluteFileName, size, lastModified, meta, extra);
        if (Thread.interrupted()) throw new InterruptedException("Add interrupted.");
        try
        {
            if (result.isError())
            {
                payloadProgress.skipCurrent();
                stats.skippedFilesCount++;
                stats.addWarning(result.getError().getWarningKey());
                // A "skipped.segmented" key only bumps skippedDueToSegmented. Any other key is
                // logged as an error through the log4j log, logError and prlogErr, and each
                // PayloadFilePrepErrorHandler that the plugin query finds for the path is told of
                // the skip.
                if (result.getError().getWarningKey().equals("skipped.segmented"))
                {
                    stats.skippedDueToSegmented++;
                }
                else
                {
                    log.error(logMessages.getString("B_C_Skipped_File_Error"));
                    logger.logError(logMessages.getString("B_C_Skipped_File_Error"));
                    logger.prlogErr(logMessages.getString("B_C_Skipped_File_Error"));
                    //Raise event
                    for (PayloadFilePrepErrorHandler h : runContext.getPluginQuery().qByPath(absoluteFileName).it(PayloadFilePrepErrorHandler.class))
                    {
                        h.skipOfAddedAsset(absoluteFileName, meta, extra);
                    }
                }

                // castError carries the SkipReason over as the error of the entry-typed Result.
                return Result.castError(result);
            }
            PayloadEntryConsumeHandle handle = result.getValue();
            payloadEntryAddedListener.entryAdded(handle);
            IndexRowEntryI entry = handle.getMetaData();
            stats.addedFilesCount++;
            // Compressed size goes into both the backup total and the new-file total, uncompressed
            // size only into the new-file total.
            stats.compressedBackupSize += entry.getCompressedPayloadSize();
            stats.newCompressedSize += entry.getCompressedPayloadSize();
            stats.newUncompressedSize += entry.getUncompressedPayloadSize();
            return Result.createSuccess(entry);
        }
        finally
        {
            progress();
        }
    }

    @Override
    public Result<IndexRowEntryI, SkipReason> fileChanged(IndexRowEntryI oldEntry, long size, long lastModified, MetaData meta, ExtraData extra) throws BackupException, InterruptedException
    {
        // These are set before any outcome is known, so a changed file that is later skipped or
        // re-added still counts as changed.
        stats.changedFilesCount++;
        stats.changeDetected = true;

        // Encrypted old entries skip diffing and are added whole, using the old entry's name, meta
        // and extra rather than the meta and extra passed in.
        if (oldEntry.isEncryptedEntry())
        {
            payloadProgress.resetCurrent(size);
            return addFileInternal(oldEntry.getName(), size, lastModified, oldEntry.getMeta(), oldEntry.getExtra());
        }

        payloadProgress.resetCurrent(size);
        Result<PayloadEntryConsumeHandle, ChangeError> result = changedHandler.changed(oldEntry, size, lastModified, meta, extra);
        if (result.isError())
        {
            //Check if this is a skip or a real error
            if (result.getError().isSkipped())
            {
                // On a skip the file counts as skipped, yet the old entry is kept as resting and
                // returned as success. Unlike addFileInternal, the plugin event fires for
                // segmented skips too; only the error logging is left out for them.
                payloadProgress.skipCurrent();
                stats.skippedFilesCount++;
                stats.addWarning(result.getError().getSkipReason().getWarningKey());
                if (!result.getError().getSkipReason().getWarningKey().equals("skipped.segmented"))
                {
                    log.error(logMessages.getString("B_C_Skipped_File_Error"));
                    logger.logError(logMessages.getString("B_C_Skipped_File_Error"));
                    logger.prlogErr(logMessages.getString("B_C_Skipped_File_Error"));
                }
                // Raise event
                for (PayloadFilePrepErrorHandler h : runContext.getPluginQuery().qByPath(oldEntry.getName()).it(PayloadFilePrepErrorHandler.class))
                {
                    h.skipOfChangedAsset(oldEntry.getName(), meta, extra);
                }
                IndexRowEntryI restingResult = restingHandler.restingFile(oldEntry, meta, extra);
                progress();
                return Result.createSuccess(restingResult);
            }
            else
            {
                //This is an error
                ChangeErrorReason errorReason = result.getError().getErrorReason();

                // The reason's flags drive cleanup and warning. For example, CacheEntryBad removes
                // both the cached entry and its footprint and raises a trouble warning,
                // CacheEntryCreateFailed and UnableToPatch only warn, and TooSmall and
                // CacheEntryMissing do neither.
                cleanupCache(oldEntry, errorReason);

                if (errorReason.isTroubleMessageNeeded())
                    raiseTroubleWarning(oldEntry);

                if (Thread.interrupted()) throw new InterruptedException("Patch interrupted.");

                // The full add that follows repeats this same file, so its progress is restarted
                // first. On success the file then counts toward addedFilesCount and the new-file
                // sizes, not the patched ones.
                payloadProgress.restartCurrent();

                //Fall back to adding the whole file
                return addFileInternal(oldEntry.getName(), size, lastModified, oldEntry.getMeta(), oldEntry.getExtra());
            }
        }
        if (Thread.interrupted()) throw new InterruptedException("Patch interrupted.");
        PayloadEntryConsumeHandle handle = result.getValue();
        payloadEntryAddedListener.entryAdded(handle);
        IndexRowEntryI entry = handle.getMetaData();
        // Patched totals mix sizes from both entries. With an old asset size of 1000, a compressed
        // payload of 120 and a result size of 1050, these four totals grow by 120, 120, 1000 and
        // 1050.
        stats.compressedBackupSize += entry.getCompressedPayloadSize();
        stats.patchedCompressedSize += entry.getCompressedPayloadSize();
        stats.patchedUncompressedSize += oldEntry.getAssetSize();
        stats.patchedNewUncompressed += entry.getResultSize();
        stats.patchedFilesCount++;

        progress();

        return Result.createSuccess(entry);
    }

    /**
     * Fills the first placeholder of the trouble template with the file name, logs the text as a
     * warning, and counts the file under the "trouble.file" warning key.
     */
    private void raiseTroubleWarning(IndexRowEntryI oldEntry)
    {
        String fileName = oldEntry.getName();
        msgFormatter.applyPattern(logMessages.getString("B_C_Trouble_file_TEMPLATE"));
        String msg = msgFormatter.format(new Object[]{fileName});
        logger.logWarning(msg);
        stats.troubleFilesCount++;
        stats.addWarning("trouble.file");
    }

    /**
     * Removing the cache entry and removing the footprint are decided by separate flags, so a
     * reason may ask for either, both or neither.
     */
    private void cleanupCache(IndexRowEntryI oldEntry, ChangeErrorReason errorReason)
    {
        if (errorReason.isRemoveCacheEntry())
            fileCache.remove(oldEntry);

        if (errorReason.isRemoveFootprints())
            fileCache.removeFootprint(oldEntry);
    }

    public void cleanup()
    {
        cleanupCommand.execute();
    }

    /**
     * removedDirsCount moves only on success, and the interrupt check runs after delegation
     * whatever the result.
     */
    @Override
    public final Result<Boolean, IndexRowEntryI> directoryRemoved(IndexRowEntryI oldEntry) throws InterruptedException
    {
        Result<Boolean, IndexRowEntryI> result = removedHandler.removedDir(oldEntry);
        if (Thread.interrupted()) throw new InterruptedException("Remove interrupted.");
        if (!result.isError())
        {
            stats.removedDirsCount++;
        }
        return result;
    }

    /**
     * An error result is returned untouched after the interrupt check. On success the cache is
     * pruned by the algorithm the strategy picks from the old name and asset size: DELTA_BLOCK
     * drops the footprint, BINARY_PATCH drops the cached copy, and any other type leaves the cache
     * alone.
     */
    @Override
    public final Result<Boolean, IndexRowEntryI> fileRemoved(IndexRowEntryI oldEntry) throws InterruptedException
    {
        Result<Boolean, IndexRowEntryI> result = removedHandler.removedFile(oldEntry);
        if(result.isError())
        {
            if (Thread.interrupted())
                throw new InterruptedException("Remove interrupted.");
            return result;
        }
        stats.removedUncompressedSize += oldEntry.getAssetSize();
        stats.removedFilesCount++;

        DiffAlgorithmType algorithmType = diffStrategy.algorithmForFile(oldEntry.getName(), oldEntry.getAssetSize());
        switch(algorithmType)
        {
            case DELTA_BLOCK:
            {
                fileCache.removeFootprint(oldEntry);
            } break;
            case BINARY_PATCH:
            {
                fileCache.remove(oldEntry);
            } break;
            default: break;
        }

        if (Thread.interrupted())
            throw new InterruptedException("Remove interrupted.");

        return result;

    }


    /**
     * restDirsCount rises before delegation and restedDirsCount after it, so if restingDir throws,
     * the two counts stay apart.
     */
    @Override
    public IndexRowEntryI directoryResting(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra) throws InterruptedException
    {
        stats.restDirsCount++;
        IndexRowEntryI entry = restingHandler.restingDir(oldEntry, meta, extra);
        stats.restedDirsCount++;
        if (Thread.interrupted()) throw new InterruptedException("Rest interrupted.");
        progress();
        return entry;
    }

    @Override
    public IndexRowEntryI fileResting(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra) throws BackupException, InterruptedException
    {
        stats.restFilesCount++;
        IndexRowEntryI result = restingHandler.restingFile(oldEntry, meta, extra);
        stats.restedFilesCount++;
        if (Thread.interrupted()) throw new InterruptedException("Rest interrupted.");
        progress();
        return result;
    }

    /**
     * Counts processed entries, not bytes; the removal and inline callbacks never call it.
     */
    private void progress()
    {
        stats.progress++;
    }
}
