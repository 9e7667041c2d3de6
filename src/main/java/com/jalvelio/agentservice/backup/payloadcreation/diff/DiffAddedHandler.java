/*
 * Builds index rows and payload data for directories and files newly added to a backup.
 * newDirectory only resolves an asset container and returns a directory row with no payload. added
 * checks the segment limit and mandatory status once, then hands addFullFile to the retry
 * controller, so a RetryableException re-runs the whole open-and-write attempt. addFullFile opens
 * the asset through counting, decoupling and content-digest streams, and writePayload copies it
 * into a payload entry through CRC and data-pack streams, optionally also writing delta-block
 * footprints to the patch cache. Failures become SkipReason error results, RetryableException,
 * InterruptedException, or BackupException when the backup directory is not writable.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.CurrentEntryListener;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilderFactory;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentservice.backup.WritableDiskCheck;
import com.jalvelio.agentservice.backup.assets.BackupAsset;
import com.jalvelio.agentservice.backup.assets.BackupAssetContainer;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryController;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.ontheflytx.RetryablePayloadTask;
import com.jalvelio.agentservice.backup.patching.DiffAlgorithmType;
import com.jalvelio.agentservice.backup.patching.DiffStrategy;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockAlgorithmProvider;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintsCalculator;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.agentservice.backup.payloadcreation.BackupStreamCopier;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;
import com.jalvelio.agentservice.backup.payloadcreation.assets.DiffBackupAssetProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.delta.AbstractNewCacheItem;
import com.jalvelio.agentservice.cache.InCacheRule;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.CounterOutputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.log4j.Logger;

public class DiffAddedHandler
{
    /**
     * log4j logger for diagnostics; the agent logger below carries the user-facing messages built
     * from the message bundle.
     */
    private final Logger log = Logger.getLogger(DiffAddedHandler.class);
    
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final CurrentEntryListener currentEntryListener;
    private final PayloadTarget payloadTarget;
    private final CacheTarget deltaPatchCacheTarget;
    private final MessageBundle logMessages;
    private final Checksums checksums;
    private final DiffStrategy diffStrategy;
    private final LockedExceptionCheck lockedCheck;
    private final boolean isWin;
    private final boolean verboseLogging;
    private final BackupStreamCopier streamCopier;

    private final WritableDiskCheck writableDiskCheck;
    private final DiffBackupAssetProvider assetProvider;

    /**
     * Display path of the last directory reported under verbose logging; starts null, so the first
     * directory is always reported.
     */
    private String lastAddedDir=null;
    /**
     * Looked up once in the constructor and used as the prefix of every current-entry
     * notification.
     */
    private String addingStr;
    /**
     * Formatted in logVerbose with the display path, uncompressed size and compressed size, in
     * that order.
     */
    private final MessageFormat addedToTemplate;
    private final DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider;

    private final DecoupledStreamProvider decoupledStreamProvider;

    private final DataPackStreamBuilderFactory dataPackStreamBuilderFactory;

    private final IsMandatoryCheck mandatoryCheck;
    private final BackupSetKey backupSetKey;

    private final SegmentLimitCheck segmentLimitCheck;
    private final PayloadRetryController payloadRetryController;
    /**
     * Consulted only for DELTA_BLOCK files, to decide whether footprints must be produced for the
     * patch cache.
     */
    private InCacheRule inCacheRule;
    /**
     * Decides which IOExceptions are turned into RetryableException; it is also passed into
     * writePayload so both methods apply the same test.
     */
    private final PayloadRetryCheck retryCheck = PayloadRetryController.RetryEnabledCheck;
    /**
     * Stores the collaborators and resolves the two message strings once per handler, so later
     * lookups of the adding prefix and the added template cost nothing.
     */
    public DiffAddedHandler(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, boolean verboseLogging, boolean isWin, PayloadTarget payloadTarget,
                            CacheTarget patchCacheTarget, BackupStreamCopier streamCopier,
                            Checksums checkSums, DiffStrategy diffStrategy, LockedExceptionCheck lockedCheck, BackupSetKey backupSetKey, WritableDiskCheck writableDiskCheck,

                            DeltaBlockAlgorithmProvider deltaBlockAlgorithmProvider, DecoupledStreamProvider decoupledStreamProvider, DataPackStreamBuilderFactory dataPackStreamBuilderFactory,

                            DiffBackupAssetProvider assetProvider, IsMandatoryCheck mandatoryCheck, SegmentLimitCheck segmentLimitCheck, CurrentEntryListener currentEntryListener, PayloadRetryController payloadRetryController, InCacheRule inCacheRule)
    {
        this.backupSetKey = backupSetKey;
        this.segmentLimitCheck = segmentLimitCheck;
        this.verboseLogging = verboseLogging;
        this.isWin = isWin;

        this.deltaBlockAlgorithmProvider = deltaBlockAlgorithmProvider;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.dataPackStreamBuilderFactory = dataPackStreamBuilderFactory;

        this.logger=logger;
        this.currentEntryListener = currentEntryListener;
        this.payloadTarget=payloadTarget;
        this.deltaPatchCacheTarget =patchCacheTarget;

        this.streamCopier=streamCopier;

        this.logMessages=logMessages;
        this.checksums=checkSums;
        this.diffStrategy=diffStrategy;
        this.lockedCheck=lockedCheck;

        this.writableDiskCheck=writableDiskCheck;

        this.assetProvider=assetProvider;
        this.mandatoryCheck=mandatoryCheck;
        this.payloadRetryController=payloadRetryController;
        this.inCacheRule=inCacheRule;
        addingStr=logMessages.getString("B_C_Adding");
        addedToTemplate=new MessageFormat( logMessages.getString( "B_C_Added_To_TEMPLATE" ));
    }

    /**
     * Resolves the asset container and returns any provider error unchanged; on success it reports
     * the index path to the listener and returns a directory row carrying the backup set key. No
     * payload entry is opened for directories.
     */
    public Result<IndexRowEntryI, SkipReason> newDirectory( String absoluteFileName, long lastModified, MetaData meta, ExtraData extra ) throws InterruptedException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Adding directory entry: " + absoluteFileName);
        }

        Result<BackupAssetContainer, SkipReason> result= assetProvider.getAssetContainer(absoluteFileName, meta, extra);
        if (result.isError())
        {
            return Result.castError(result);
        }

        BackupAssetContainer container = result.getValue();
        // Reports the container's index path, whereas added reports the absolute file name it was
        // given.
        currentEntryListener.currentEntry(addingStr + " " + container.getIndexPath());

        IndexRowEntryI entry = makeDirectoryEntry(container, lastModified, meta, extra);
        // The backup set key is set here rather than in makeDirectoryEntry, so any other caller of
        // that method would get a row without it.
        entry.setBackupSetKey(backupSetKey);
        // 4 is the directory entry type
        assert entry.getType() == 4;
        return Result.createSuccess(entry);
    }

    /**
     * The segment limit and mandatory checks run once, before the retry loop; only addFullFile is
     * repeated on retry. The result is whatever the retry controller returns for the task.
     */
    public Result<PayloadEntryConsumeHandle, SkipReason> added( final String absoluteFileName, final long size, final long lastModified, final MetaData meta, final ExtraData extra ) throws BackupException, InterruptedException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Adding file entry: " + absoluteFileName);
        }

        currentEntryListener.currentEntry(addingStr + " " + absoluteFileName);

        // A reached segment limit returns its skip error before any file is opened.
        Result<?, SkipReason> limitResult = segmentLimitCheck.checkSegmentLimit(absoluteFileName);
        if (limitResult.isError())
        {
            return Result.castError(limitResult);
        }

        final boolean mandatory = mandatoryCheck.isMandatory( absoluteFileName );
        // Each evaluation is one complete attempt; the controller decides whether a
        // RetryableException leads to another call.
        RetryablePayloadTask<Result<PayloadEntryConsumeHandle, SkipReason>> task= new RetryablePayloadTask<Result<PayloadEntryConsumeHandle, SkipReason>>()
        {
            @Override
            public Result<PayloadEntryConsumeHandle, SkipReason> evaluate() throws RetryableException, BackupException, InterruptedException
            {
                // Re-announces the file on every attempt, so after a retry the listener shows this
                // entry again.
                currentEntryListener.currentEntry(addingStr + " " + absoluteFileName);

                return addFullFile(absoluteFileName, size, lastModified, meta, extra, mandatory );
            }
        };

        return payloadRetryController.execute(payloadTarget, task);
    }

    /**
     * Shared by directories and files: fills name, identifiers, name hash, date and metadata; the
     * caller sets type-specific hash fields afterwards.
     */
    private IndexRowEntryI createIndexEntry(final BackupAsset asset, final byte type, final long lastModified, final MetaData meta, final ExtraData extra ) throws InterruptedException
    {
        IndexRowEntry entry = new IndexRowEntry(type);

        entry.setName(asset.getIndexPath());

        // FRN and USN default to 0, so non-Windows entries and failed lookups still carry defined
        // values.
        entry.setFrn(0);
        entry.setUsn(0);

        if (isWin)
        {
            try
            {
                // On Windows the file ID is looked up from the asset's index path; an interrupted
                // I/O here is turned into InterruptedException so cancellation is not swallowed.
                long frn=Util.getFileId(asset.getIndexPath());
                entry.setFrn(frn);
            } catch (InterruptedIOException ex)
            {
                InterruptedException interruptedException = new InterruptedException("Add item interrupted.");
                interruptedException.initCause(ex);
                throw interruptedException;
            } catch (Exception ignore)
            {
            }
        }

        entry.setNameHashType((byte) 1);
        // The name hash is computed from entry.getName(), so it depends on setName having run
        // first.
        entry.setNameHash(checksums.calcNameHashBytes(entry.getName()));
        entry.setDate(lastModified);

        entry.setMeta(meta);
        entry.setExtra(extra);

        return entry;

    }

    /**
     * Directories carry no content hash: hash type 0 and a null hash.
     */
    private IndexRowEntryI makeDirectoryEntry(final BackupAssetContainer container, final long lastModified, final MetaData meta, final ExtraData extra) throws InterruptedException
    {
        IndexRowEntryI entry=createIndexEntry(container, (byte) 4, lastModified, meta, extra);

        entry.setHashType((byte) 0);
        entry.setHash(null);


        // Reports a directory only when its display path differs from the previous one; for paths
        // /a, /a, /b, /a this logs three lines, because only the last path is remembered.
        if (verboseLogging)
        {
            String s = container.getDisplayPath();

            if (!s.equals(lastAddedDir))
            {
                logger.logFine(logMessages.getString("B_C_Added_Directory") + ' ' + s);
                lastAddedDir = s;
            }
        }

        return entry;
    }

    /**
     * Resolves the asset, builds the file row (type 0) and the input stream chain, then delegates
     * the write to writePayload and closes the input chain whatever the outcome. Open failures are
     * skipped unless retryable or interrupted.
     */
    private Result<PayloadEntryConsumeHandle, SkipReason> addFullFile(final String absoluteFileName, final long size, final long lastModified, final MetaData meta, final ExtraData extra, final boolean isMandatoryPatchFile) throws RetryableException, InterruptedException, BackupException
    {
        Result<BackupAssetItem, SkipReason> assetItemResult=assetProvider.getAssetItem(absoluteFileName, meta, extra);
        if (assetItemResult.isError())
        {
            return Result.castError(assetItemResult);
        }

        BackupAssetItem assetItem = assetItemResult.getValue();
        // force a fresh input stream for this item
        assetItem.invalidateInputStream();

        // The hash itself is filled in writePayload after the copy; only its type and the other
        // fixed fields are set here.
        IndexRowEntryI entry= createIndexEntry(assetItem, (byte) 0, lastModified, meta, extra);

        entry.setIndexedSize(size);
        entry.setHashType((byte) 2);
        entry.setOldHashType((byte) 0);
        entry.setBackupSetKey(backupSetKey);
        entry.setMandatoryPatchFile(isMandatoryPatchFile);

        // Chain from innermost: raw asset stream, CounterInputStream, decoupled stream,
        // content-digest wrapper, another decoupled stream. The counter sits next to the raw
        // stream, so getBytesRead later reflects the bytes actually pulled from the file.
        InputStream stream;
        CounterInputStream uncompressedCounterInputStream;
        try
        {
            stream= assetItem.getInputStream();
            stream=uncompressedCounterInputStream=new CounterInputStream(stream);
            stream = decoupledStreamProvider.getStream(size, stream);

            // The shared digest is reset before wrapping, so the hash read in writePayload covers
            // only this file; a retry re-runs this method and resets it again.
            checksums.resetContentDigest();
            stream = checksums.contentDigestWrap(stream);

            stream = decoupledStreamProvider.getStream(size, stream);
        }
        catch (InterruptedIOException ex)
        {
            InterruptedException interruptedException= new InterruptedException("Add item interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        }
        catch (IOException ex)
        {
            // Retryable open failures propagate as RetryableException so the controller can re-run
            // the task; others are logged and the file is skipped as unable to open.
            if (retryCheck.isRetryable(ex))
            {
                throw new RetryableException("Retry adding item.", ex);
            }

            log.warn("Exception", ex);
            logger.logWarning( logMessages.getString( "B_C_Unable_To_Open_File" ) + ' ' + entry.getName() +", reason:" + ex.getMessage() );
            return Result.createError(SkipReason.valueOf("skipped.unable.to.open.file"));
        }
        catch (Exception ex)
        {
            log.warn("Exception", ex);
            logger.logWarning( logMessages.getString( "B_C_Unable_To_Open_File" ) + ' ' + entry.getName() +", reason:" + ex.getMessage() );
            return Result.createError(SkipReason.valueOf("skipped.unable.to.open.file"));
        }

        // The three checked types are rethrown so the controller and caller see them; any other
        // exception, such as a runtime failure in the diff strategy, becomes a
        // skipped.unable.to.write.file result.
        try
        {
            return writePayload(uncompressedCounterInputStream, stream, entry, assetItem, size, retryCheck);
        }
        catch (BackupException e)
        {
            throw e;
        }
        catch (RetryableException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (Exception ex)
        {
            log.warn("Exception", ex);
            logger.logWarning(logMessages.getString("B_C_Unable_to_write_backup_file") + ' ' + entry.getName() + ", reason: " + ex.getMessage());
            return Result.createError(SkipReason.valueOf("skipped.unable.to.write.file"));
        }
        finally
        {
            // Closes the outermost input stream on every exit from the write attempt; an
            // interrupted close only restores the thread's interrupt flag, so an already built
            // result is still returned.
            try
            {
                stream.close();
            } catch (InterruptedIOException ex)
            {
                log.debug("Closing input stream interrupted.", ex);
                Thread.currentThread().interrupt();
            } catch (IOException ex)
            {
                log.warn("Failed to close input file '" + assetItem.getDisplayPath() + "'.", ex);
            }
        }
    }


    /**
     * Begins the payload entry, builds the output chain, copies the data directly or with
     * footprints, then records sizes, hash and CRC on the row and ends the entry. Each stage maps
     * interruption, retryable, locked and other I/O failures separately.
     */
    private Result<PayloadEntryConsumeHandle, SkipReason> writePayload(CounterInputStream uncompressedCounterInputStream, InputStream stream, IndexRowEntryI entry, BackupAssetItem assetItem, long size, PayloadRetryCheck retryCheck) throws BackupException, RetryableException, InterruptedException
    {
        PayloadEntry entryHandle = payloadTarget.getEntryHandleFor(entry);

        /*
         * indicate to the entry that we are going to write to it
         */
        PayloadEntryProduceHandle payloadProduceHandle= entryHandle.getProduceHandle();
        try
        {
            // beginOutput must run before the handle's output stream is requested below.
            payloadProduceHandle.beginOutput();
        }
        catch (InterruptedIOException ex)
        {
            InterruptedException exception= new InterruptedException("Beginning payload item output interrupted.");
            exception.initCause(ex);
            throw exception;
        }
        catch (IOException ex)
        {
            if (retryCheck.isRetryable(ex))
            {
                throw new RetryableException(ex);
            }

            log.error("Failed to begin payload item output.", ex);
            logger.logError(logMessages.getString("B_C_Unable_To_Open_File") + ' ' + assetItem.getReadPath() + ", reason: " + ex.getMessage(), ex);
            return Result.createError(SkipReason.valueOf("skipped.unable.to.open.file"));
        }


        // The CRC stream sits under the data-pack stream, so the CRC covers the encoded bytes as
        // they go towards the payload, not the source bytes.
        CRC32 crcPayloadEntryData=new CRC32();

        CounterOutputStream counterOutput;
        OutputStream outputStream;

        try
        {

            // The builder is told the entry name, the expected size and whether the asset is
            // encrypted before its stream is created.
            DataPackStreamBuilder outputDataPackStreamBuilder = dataPackStreamBuilderFactory.createBuilder()
                    .setName(entry.getName())
                    .setEstimatedSize(size)
                    .setEncrypted(assetItem.isEncrypted());

            // counterOutput is kept separately because it is the innermost stream; its byte count
            // becomes the compressed payload size.
            counterOutput = payloadProduceHandle.getOutputStream();
            outputStream = counterOutput;
            outputStream = decoupledStreamProvider.getStream(size, outputStream);
            outputStream = new CheckedOutputStream(outputStream, crcPayloadEntryData);
            outputStream = outputDataPackStreamBuilder.getStream(outputStream);
        }
        catch (InterruptedIOException ex)
        {
            InterruptedException exception= new InterruptedException("Opening payload item interrupted.");
            exception.initCause(ex);
            throw exception;
        }
        catch (IOException ex)
        {
            if (retryCheck.isRetryable(ex))
            {
                throw new RetryableException(ex);
            }

            // Ambient cancellation is logged before the locked check, so it is reported even when
            // the file is then skipped as locked.
            PatchPayloadItem.logAmbientExceptionIfCancelInterrupted(payloadProduceHandle, ex);

            // A locked source becomes a skipped.locked result with an in-use warning rather than
            // an error.
            if (lockedCheck.isLockedException(ex))
            {
                return createLockedResult(assetItem, ex);
            }

            log.error("Failed to open payload item.", ex);
            logger.logError(logMessages.getString("B_C_Unable_To_Open_File") + ' ' + assetItem.getReadPath() + ", reason: " + ex.getMessage(), ex);
            return Result.createError(SkipReason.valueOf("skipped.unable.to.open.file"));
        }


        try
        {
            // Elapsed time is logged in whole seconds because of the division by 1000; 2500 ms
            // logs as 2.
            long start = System.currentTimeMillis();


                if (shouldCopyDirectly(entry, assetItem))
                {
                    // copyDirect returns the stream it was given, while copyAndCalculateFootprints
                    // returns a further wrapped stream; either way the result replaces
                    // outputStream so the outermost layer is flushed and closed.
                    outputStream= copyDirect(stream, size, outputStream);
                } else
                {
                    outputStream = copyAndCalculateFootprints(entry, stream, outputStream, size);
                }

                outputStream.flush();
                OutputStream streamToClose = outputStream;
                // Clearing outputStream before close stops the catch blocks from closing it a
                // second time if close itself throws.
                outputStream=null;
                streamToClose.close();

            log.debug(String.format("Adding time for %s: %d ", assetItem.getDisplayPath(), ((System.currentTimeMillis() - start) / 1000)));

        }
        catch (InterruptedIOException ex)
        {
            // On interruption the output is closed if still open, any close failure is only
            // logged, and an InterruptedException is always thrown.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (InterruptedIOException iex)
                {
                    log.warn("Second interrupted exception ignored.", iex);
                }
                catch (IOException ex2)
                {
                    log.warn("IO exception ignored in favour of interrupted exception.", ex2);
                }
            }

            InterruptedException interruptedException= new InterruptedException("Add interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        }
        catch (IOException ex)
        {
            // Handling order: close the output, test for retry, log ambient cancellation, test for
            // a lock, then test whether the backup directory is writable.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (InterruptedIOException iex)
                {
                    // An interruption while closing after an I/O error takes precedence and ends
                    // the attempt as interrupted.
                    log.warn("IO exception ignored in favour of interrupted exception.", ex);
                    InterruptedException interruptedException= new InterruptedException("Closing output stream interrupted.");
                    interruptedException.initCause(iex);
                    throw interruptedException;
                }
                catch (IOException ex2)
                {
                    log.warn("IO exception ignored.", ex2);
                }
            }

            if (retryCheck.isRetryable(ex))
            {
                throw new RetryableException(ex);
            }

            PatchPayloadItem.logAmbientExceptionIfCancelInterrupted(payloadProduceHandle, ex);

            if (lockedCheck.isLockedException(ex))
            {
                return createLockedResult(assetItem, ex);
            }

            // If the backup directory fails the writable check, the error goes to both agent logs
            // and a BackupException is thrown instead of skipping this one file.
            if (!writableDiskCheck.check(Files.getFile(Files.BACKUP_DIR)))
            {
                MessageFormat mf = new MessageFormat(logMessages.getString("B_C_Unable_to_write_backup_file_TEMPLATE"));
                String msg = mf.format(new Object[]{entry.getName()});
                logger.logError(msg);
                logger.logError(logMessages.getString("B_C_Insufficient_disk_space"));

                logger.prlogErr(msg);
                logger.prlogErr(logMessages.getString("B_C_Insufficient_disk_space"));
                throw new BackupException("Unable to write backup file");
            }
            else
            {
                log.error("Failed to add '" + assetItem.getDisplayPath() + "'.", ex);
                logger.logError(logMessages.getString("B_C_Unable_To_Read_From_File") + assetItem.getDisplayPath() + ", reason: " + ex.getMessage(), ex);
                return Result.createError(SkipReason.valueOf("skipped.unable.to.read.file"));
            }
        }

        // The uncompressed size is the count of bytes read from the source, not the size argument,
        // so a file that changed length records what was actually read.
        entry.setUncompressedPayloadSize(uncompressedCounterInputStream.getBytesRead());
        if (log.isDebugEnabled())
        {
            log.debug("Uncompressed (counted) Size: " + entry.getUncompressedPayloadSize());
        }

        // data was read but nothing ended up in the payload entry
        if (entry.getUncompressedPayloadSize() > 0 && payloadProduceHandle.isDataZero())
        {
            log.error("bucket file length zero after write");
            logger.logError( logMessages.getString( "B_C_Unable_To_Read_From_File" ) + assetItem.getDisplayPath()+ ", reason: bucket file length zero after write" );
            return Result.createError(SkipReason.valueOf("skipped.unable.to.write.file"));
        }

        // keep the actual compressed size of the written bucket file
        long bytesWritten= counterOutput.getBytesWritten();

        // Read after the chain was closed, so it includes whatever the outer streams wrote on
        // close.
        entry.setCompressedPayloadSize(bytesWritten);

        // content digest of the file data
        entry.setHash(checksums.contentDigestCalcBytes());

        // CRC of the written payload data
        entry.setCRC((int)crcPayloadEntryData.getValue());

        logVerbose(assetItem, entry);


        // endOutput supplies the consume handle returned as the success value.
        return Result.createSuccess(payloadProduceHandle.endOutput());
    }

    /**
     * True when the asset is encrypted, the strategy picks BINARY_PATCH, or it picks DELTA_BLOCK
     * and the cache rule says no cached copy is required; a DELTA_BLOCK file that must be cached,
     * or any other algorithm type, goes through footprint calculation.
     */
    private boolean shouldCopyDirectly(IndexRowEntryI entry, BackupAssetItem assetItem)
    {
        DiffAlgorithmType algorithmType;

        try
        {
            // Strategy failures are logged with the entry and rethrown; in writePayload they
            // escape the IOException handlers and reach addFullFile's general catch.
            algorithmType= diffStrategy.algorithmForFile(entry.getName(), entry.getIndexedSize());
        }
        catch (Exception ex)
        {
            log.error("Error working out rule",ex);
            log.error(entry.toString());
            throw ex;
        }

        return assetItem.isEncrypted()
                || algorithmType == DiffAlgorithmType.BINARY_PATCH
                || (algorithmType == DiffAlgorithmType.DELTA_BLOCK && !inCacheRule.mustHaveCopyInCache( entry.getDate(), entry.getIndexedSize(), entry.isMandatoryPatchFile()));
    }

    /**
     * Logs the lock at debug level and returns the skipped.locked reason used by both output-stage
     * handlers.
     */
    private Result<PayloadEntryConsumeHandle, SkipReason> createLockedResult(final BackupAssetItem assetItem, final IOException ex)
    {
        log.debug("Unable to open file because it was locked.",ex);

        logger.logWarning( logMessages.getString( "B_C_Unable_To_Open_File_In_Use" ) + ' ' + assetItem.getDisplayPath() );
        return Result.createError( SkipReason.valueOf("skipped.locked") );
    }

    /**
     * Copies the source straight into the payload chain, passing the file size to the copier.
     */
    private OutputStream copyDirect(final InputStream stream, final long fileSize, OutputStream outputStream) throws IOException, InterruptedException
    {
        streamCopier.copyStream(stream, outputStream, fileSize);
        return outputStream;
    }

    /**
     * Adds a decoupled layer sized by the indexed size, opens a buffered footprint stream on the
     * patch cache, and lets the calculator read the source once while writing data to the payload
     * and footprints to the cache. The cache item is committed on success and cancelled on any I/O
     * failure, after which the original exception is rethrown.
     */
    private OutputStream copyAndCalculateFootprints(IndexRowEntryI entry, final InputStream stream, OutputStream outputStream, long estimatedUncompressedSize) throws IOException, InterruptedException
    {
        logger.logFine( logMessages.getString( "B_C_Creating_Footprints_For" ) + ' ' + entry.getName() );

        try
        {
            outputStream = decoupledStreamProvider.getStream(entry.getIndexedSize(), outputStream);
        }
        catch (Exception e)
        {
            log.error("Error decoupling output from compression",e);
            log.error(entry.toString());
            throw e;
        }

        DeltaBlockFootprintsCalculator deltaBlockFootprintsCalculator= deltaBlockAlgorithmProvider.getFootprintsCalculator();

        CacheProduceHandle produceHandle= deltaPatchCacheTarget.getProduceHandle(entry);

        // Starts as null so a failure while opening the cache stream still lets
        // closeStreamAndCancel run, with no stream to close.
        OutputStream footprintsOutputStream= null;
        try
        {
            footprintsOutputStream=produceHandle.getOutputStream();
            footprintsOutputStream=new BufferedOutputStream(footprintsOutputStream);
        }
        catch (InterruptedIOException ex)
        {
            try
            {
                AbstractNewCacheItem.closeStreamAndCancel(entry, produceHandle, footprintsOutputStream);
            }
            catch (InterruptedException iex)
            {
                // If cancelling is itself interrupted, that interruption wins and the original
                // exception is only logged.
                log.warn("Ambient exception ignored in favour of interrupted exception.",ex);
                throw iex;
            }

            InterruptedException interruptedException= new InterruptedException("Opening footprint output interrupted.");
            interruptedException.initCause(ex);
            throw interruptedException;
        }
        catch (IOException ex)
        {
            try
            {
                AbstractNewCacheItem.closeStreamAndCancel(entry, produceHandle, footprintsOutputStream);
            }
            catch (InterruptedException iex)
            {
                log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
                throw iex;
            }

            throw ex;
        }

        long actualUncompressedSize;
        try
        {
                // Returns the actual uncompressed size, which can differ from the estimate passed
                // in; both values go to the commit below.
                actualUncompressedSize = deltaBlockFootprintsCalculator.calculate(estimatedUncompressedSize, stream, outputStream, footprintsOutputStream);
        }
        catch (InterruptedIOException ex)
        {
            try
            {
                AbstractNewCacheItem.closeStreamAndCancel(entry, produceHandle, footprintsOutputStream);
            } catch (InterruptedException iex)
            {
                log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
                throw iex;
            }
            InterruptedException interruptedException= new InterruptedException("Delta add interrupted");
            interruptedException.initCause(ex);
            throw interruptedException;
        }
        catch (IOException ex)
        {
            try
            {
                AbstractNewCacheItem.closeStreamAndCancel(entry, produceHandle, footprintsOutputStream);
            }
            catch (InterruptedException iex)
            {
                log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
                throw iex;
            }
            throw ex;
        }

        // Commits only after the calculation completed without an I/O failure.
        AbstractNewCacheItem.closeStreamAndCommit(logger, logMessages, entry, produceHandle, footprintsOutputStream, estimatedUncompressedSize, actualUncompressedSize);

        // Returns the decoupled wrapper so the caller's flush and close act on this outermost
        // layer.
        return outputStream;
    }

    /**
     * Does nothing unless verbose logging is on; otherwise reports the display path with both
     * payload sizes formatted as disk sizes.
     */
    private void logVerbose(BackupAssetItem assetItem, IndexRowEntryI entry)
    {
        if (!verboseLogging)
        {
            return;
        }

        Object[] messageArguments= new Object[]
                {
                        assetItem.getDisplayPath(),
                        FormatUtils.formatDiskSize( entry.getUncompressedPayloadSize() ),
                        FormatUtils.formatDiskSize( entry.getCompressedPayloadSize() )
                };

        logger.logFine( addedToTemplate.format( messageArguments ) );
    }
}
