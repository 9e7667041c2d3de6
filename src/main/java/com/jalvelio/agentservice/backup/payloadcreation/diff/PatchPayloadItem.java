/*
 * Writes one patch into a payload entry and reports the outcome as a Result. write opens the
 * entry's produce handle and has the subclass build the output stream in prepareStreams. It then
 * runs the PatchProducer into that stream and passes the CRC and byte counts to a
 * PatchPayloadItemConsumer before ending the output. Interrupts are rethrown as
 * InterruptedException and retryable IO errors as RetryableException; locked files and other
 * failures come back as a ChangeError. The patch stream and byte counters are per-write state
 * shared between prepareStreams and write.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.patching.UselessPatchException;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryInvalidStateException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.stream.BytesCounter;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.text.FormatUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public abstract class PatchPayloadItem<T extends OutputStream> {

    private static final Logger log = Logger.getLogger(PatchPayloadItem.class);

    protected final com.jalvelio.agentframework.logging.Logger logger;
    protected final MessageBundle logMessages;
    protected final DecoupledStreamProvider decoupledStreamProvider;
    protected final DataPackStreamBuilder outputDataPackStreamBuilder;
    protected final PayloadRetryCheck retryCheck;
    protected final LockedExceptionCheck lockedCheck;


    /**
     * Set by prepareStreams and cleared before closing in write, so the catch blocks see it as
     * non-null only while the stream is still open.
     */
    protected T patchOutputStream;

    /**
     * Both counters must be assigned by prepareStreams, because write reads their byte totals
     * after the patch is produced.
     */
    protected BytesCounter compressedBytesCounter;
    protected BytesCounter uncompressedBytesCounter;

    public PatchPayloadItem(MessageBundle logMessages, LockedExceptionCheck lockedCheck, DataPackStreamBuilder outputDataPackStreamBuilder, com.jalvelio.agentframework.logging.Logger logger, DecoupledStreamProvider decoupledStreamProvider, PayloadRetryCheck retryCheck) {
        this.logMessages = logMessages;
        this.lockedCheck = lockedCheck;
        this.outputDataPackStreamBuilder = outputDataPackStreamBuilder;
        this.logger = logger;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.retryCheck = retryCheck;
    }


    /**
     * Cancels the payload output after a failure; the given exception is only
     * logged if cancelling fails.
     *
     * @throws PayloadEntryInvalidStateException
     */
    public static void logAmbientExceptionIfCancelInterrupted(
            PayloadEntryProduceHandle payloadEntryProduceHandle, IOException ex)
            throws InterruptedException, PayloadEntryInvalidStateException {

        // If cancelling succeeds, the method returns normally and the caller decides what to do
        // with ex.
        try {
            payloadEntryProduceHandle.cancelOutput();
        } catch (InterruptedException e) {
            log.warn("Ambient exception will be ignored due to interrupt.", ex);
            throw e;
        } catch (PayloadEntryInvalidStateException e) {
            // An interrupted IO failure outranks the invalid state, so the caller sees an
            // InterruptedException with ex as its cause.
            if (ex instanceof InterruptedIOException) {
                log.warn(
                        "Ignoring invalid state exception in favour of interrupted exception.",
                        e);
                InterruptedException iex = new InterruptedException(
                        "Cancelling payload output interrupted.");
                iex.initCause(ex);
                throw iex;
            } else {
                log.warn(
                        "Ambient exception will be ignored due to invalid state exception.",
                        ex);
                throw e;
            }
        }
    }


    /**
     * Returns the consume handle on success. Otherwise the ChangeError reason depends on the
     * stage: a failed open gives trouble.file and failed stream preparation gives
     * skipped.unable.to.open.file. A locked resource gives patching.locked, other patch failures
     * give UnableToPatch, and a consumer error is passed through after cancelling.
     */
    public Result<PayloadEntryConsumeHandle, ChangeError> write(BackupAssetItem assetItem, long blockSize, PayloadEntry payloadEntry, PatchProducer patchProducer, PatchPayloadItemConsumer consumer) throws RetryableException, InterruptedException {

        PayloadEntryProduceHandle payloadEntryProduceHandle = payloadEntry.getProduceHandle();
        // InterruptedIOException is caught before IOException because it is a subclass and would
        // otherwise land in the generic branch.
        try {
            payloadEntryProduceHandle.beginOutput();
        } catch (InterruptedIOException e) {
            InterruptedException iex = new InterruptedException(
                    "Opening payload item interrupted.");
            iex.initCause(e);
            throw iex;
        } catch (IOException e) {
            if (retryCheck.isRetryable(e)) {
                throw new RetryableException(e);
            }
            log.error("Failed to open payload item.", e);
            logger.logError(this.logMessages.getString("B_C_Unable_To_Open_Patch_File_For_Writing")
                    + assetItem.getDisplayPath());
            // The output was never begun, so this branch cancels nothing, unlike the later failure
            // branches.
            return Result.createError(ChangeError.create(SkipReason.valueOf("trouble.file")));
        }

        CRC32 crc = new CRC32();
        try {
            // blockSize is passed as the size argument. The same CRC32 instance is read later for
            // the consumer, so the subclass decides which bytes it covers.
            prepareStreams(assetItem, blockSize, payloadEntryProduceHandle, crc);
        } catch (InterruptedIOException e) {
            InterruptedException iex = new InterruptedException(
                    "Opening payload item interrupted.");
            iex.initCause(e);
            throw iex;
        } catch (IOException e) {
            if (retryCheck.isRetryable(e)) {
                throw new RetryableException(e);
            }

            // Cancelling runs before the locked check, so the output is abandoned for both locked
            // and other failures. An interrupt or invalid state during the cancel ends the method
            // with that exception instead.
            logAmbientExceptionIfCancelInterrupted(payloadEntryProduceHandle, e);

            if (lockedCheck.isLockedException(e)) {
                return createLockedResult(assetItem, e);
            }

            log.error("Failed to open patch payload item for '"
                            + assetItem.getDisplayPath() + "'.",
                    e);
            logger.logError(this.logMessages.getString("B_C_Unable_To_Open_Patch_File_For_Writing")
                    + assetItem.getDisplayPath());
            return Result.createError(ChangeError.create(SkipReason.valueOf("skipped.unable.to.open.file")));
        }

        try {
            long start = System.currentTimeMillis();
            patchProducer.produce(this.patchOutputStream);
            patchOutputStream.flush();
            // The field is cleared before close, so that if close itself fails, the catch blocks
            // below do not close the same stream a second time.
            OutputStream streamToClose = this.patchOutputStream;
            this.patchOutputStream = null;
            streamToClose.close();
            if (log.isDebugEnabled()) {
                // Elapsed time is logged in whole seconds by integer division, so 2500 ms prints
                // 2.
                log.debug(String.format("Patching time for %s: %d ", assetItem.getDisplayPath(), (System.currentTimeMillis() - start) / 1000));
            }
        } catch (InterruptedIOException ex) {
            // A best-effort close: any exception it throws is logged and dropped in favour of the
            // original interrupt.
            if (this.patchOutputStream != null) {
                try {
                    this.patchOutputStream.close();
                } catch (InterruptedIOException e) {
                    log.warn(
                            "Second interrupted exception ignored.", e);
                } catch (IOException e) {
                    log.warn(
                            "IO exception ignored in favour of interrupted exception.",
                            e);
                }
            }
            InterruptedException iex = new InterruptedException(
                    "Patch interrupted.");
            iex.initCause(ex);
            throw iex;
        } catch (IOException ex) {
            if (this.patchOutputStream != null) {
                try {
                    // Only an interrupt during this cleanup close changes the outcome. A plain
                    // IOException from close is logged, and the original failure is handled below.
                    this.patchOutputStream.close();
                } catch (InterruptedIOException e) {
                    log.warn(
                            "IO exception ignored in favour of interrupted exception.",
                            ex);
                    InterruptedException iex = new InterruptedException(
                            "Closing patch output stream interrupted.");
                    iex.initCause(e);
                    throw iex;
                } catch (IOException e) {
                    log.warn(
                            "IO exception ignored.",
                            e);
                }
            }

            // Retry is decided only after the stream is closed and before the payload output is
            // cancelled.
            if (retryCheck.isRetryable(ex)) {
                throw new RetryableException(ex);
            }

            logAmbientExceptionIfCancelInterrupted(payloadEntryProduceHandle, ex);

            if (lockedCheck.isLockedException(ex)) {
                return createLockedResult(assetItem, ex);
            } else if (ex instanceof UselessPatchException) {
                UselessPatchException upex = (UselessPatchException) ex;
                logger.logWarning(upex.getMessage() + " (" + assetItem.getDisplayPath() + " at position "
                        + FormatUtils.formatDiskSize(upex.getAtPos()) + " of "
                        + FormatUtils.formatDiskSize(upex.getNewFileSize()) + "), "
                        + this.logMessages.getString("B_C_Full_Copy_Will_Be_Sent"));
            } else {
                log.error("Failed to produce patch for '"
                                + assetItem.getDisplayPath() + "'.",
                        ex);
                logger.logError(this.logMessages.getString("B_C_Unable_To_Patch_File")
                        + assetItem.getDisplayPath());
            }

            return Result.createError(ChangeError.create(ChangeErrorReason.UnableToPatch));
        }

        // CRC32.getValue() holds a 32-bit value in a long, and the int cast keeps those bits, so
        // 4294967295 arrives as -1.
        Result<Boolean, ChangeError> result = consumer.consume(payloadEntry.getMetaData(),
                (int) crc.getValue(),
                this.uncompressedBytesCounter.getBytesWritten(),
                this.compressedBytesCounter.getBytesWritten());

        if (result.isError()) {
            // The consumer rejected the entry, so the produced output is cancelled before the
            // consumer's error is passed on.
            payloadEntryProduceHandle.cancelOutput();
            return Result.castError(result);
        }

        // finish the payload entry and hand it over for consumption
        return Result.createSuccess(payloadEntryProduceHandle.endOutput());
    }

    /**
     * Implementations must assign patchOutputStream and both byte counters, which write uses
     * afterwards. An IOException thrown here is treated as a failure to open the patch file.
     */
    protected abstract void prepareStreams(BackupAssetItem assetItem, long size, PayloadEntryProduceHandle payloadEntryProduceHandle, CRC32 crc) throws IOException;

    /**
     * A locked file is logged as a warning rather than an error, with the exception message
     * appended.
     */
    private Result<PayloadEntryConsumeHandle, ChangeError> createLockedResult(BackupAssetItem assetItem, IOException e) {
        log.debug("Unable to patch file because a resource was locked.", e);
        logger.logWarning(this.logMessages.getString("B_C_Unable_To_Patch_File")
                + " " + assetItem.getDisplayPath()
                + ",skipped (" + e.getMessage() + ")");
        return Result.createError(ChangeError.create(SkipReason.valueOf("patching.locked")));
    }

}
