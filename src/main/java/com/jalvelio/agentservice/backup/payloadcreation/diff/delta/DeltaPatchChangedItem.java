/*
 * Opens the new version of a changed asset, adds byte counting and content digesting on top of it,
 * and passes the result to a consumer that produces the payload entry. An opening failure leads to
 * one of three outcomes: a retryable exception, a skip result when a resource is locked, or an
 * UnableToPatch error whose warning announces a full copy. Once the stream is open, it is
 * invalidated and closed after the consumer returns or throws. The shared content digest is reset
 * at the start of every read.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeErrorReason;
import com.jalvelio.agentservice.backup.payloadcreation.diff.LockedExceptionCheck;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * Stage for reading changed items with delta.
 *
 */
public class DeltaPatchChangedItem {
     /**
      * Log4j logger for diagnostics, separate from the framework logger that receives the
      * localized warnings.
      */
     private static final Logger log = Logger.getLogger(DeltaPatchChangedItem.class);
     private final com.jalvelio.agentframework.logging.Logger logger;
     private final MessageBundle logMessages;
     private final Checksums checksums;
     private final LockedExceptionCheck lockedCheck;
     private final DecoupledStreamProvider decoupledStreamProvider;
     private final PayloadRetryCheck retryCheck;

     public DeltaPatchChangedItem(com.jalvelio.agentframework.logging.Logger logger, MessageBundle messages,
                           Checksums checksums, LockedExceptionCheck lockedCheck,
                           DecoupledStreamProvider decoupledStreamProvider, PayloadRetryCheck retryCheck) {
         this.logger = logger;
         this.logMessages = messages;
         this.checksums = checksums;
         this.lockedCheck = lockedCheck;
         this.decoupledStreamProvider = decoupledStreamProvider;
         this.retryCheck = retryCheck;
     }

     public Result<PayloadEntryConsumeHandle, ChangeError> read(BackupAssetItem assetItem, long size, DeltaPatchChangedItemConsumer consumer) throws RetryableException, InterruptedException {
         InputStream newInputStream;
         CounterInputStream newCounterInputStream;

         // Resets the digest before opening so that it covers only this asset; the reset happens
         // even if opening then fails.
         this.checksums.resetContentDigest();
         try {
             newInputStream = assetItem.getInputStream();
             // The counter sits directly on the raw asset stream, so it counts bytes read from the
             // file, and the consumer receives it alongside the wrapped stream.
             newCounterInputStream = new CounterInputStream(newInputStream);
             newInputStream = newCounterInputStream;
             newInputStream = this.decoupledStreamProvider.getStream(size, newInputStream);
             // This stream will calculate the content digest.
             newInputStream = this.checksums.contentDigestWrap(newInputStream);
             newInputStream = this.decoupledStreamProvider.getStream(size, newInputStream);

         } catch (InterruptedIOException ex) {
             // An interruption while opening becomes an InterruptedException with the IO exception
             // as its cause, so callers see a thread interrupt rather than a patch failure.
             InterruptedException interruptedException = new InterruptedException("Patch interrupted.");
             interruptedException.initCause(ex);
             throw interruptedException;
         } catch (IOException ex) {
             log.error("Failed to open input file '" + assetItem.getDisplayPath() + "'", ex);
             // Retryability is checked before the lock check, so an exception that matches both is
             // retried rather than skipped.
             if (this.retryCheck.isRetryable(ex)) {
                 throw new RetryableException(ex);
             } else if (this.lockedCheck.isLockedException(ex)) {
                 return this.createLockedResult(assetItem, ex);
             } else {
                 this.logger.logWarning(this.logMessages.getString("B_C_Unable_To_Patch_File") + " " + assetItem.getDisplayPath() + ", " + this.logMessages.getString("B_C_Full_Copy_Will_Be_Sent") + " (" + ex.getMessage() + ")");
                 // Any other open failure yields UnableToPatch after a warning that names the file
                 // and the exception message.
                 return Result.createError(ChangeError.create(ChangeErrorReason.UnableToPatch));
             }
         }

         try {
             // Hand the new stream over to the consumer stage.
             return consumer.consume(newInputStream, newCounterInputStream);
         } finally {
             try {
                 // Runs whether consume returned or threw, so the asset's stream is released on
                 // every path that got past opening.
                 assetItem.invalidateInputStream();
                 newInputStream.close();
             } catch (InterruptedIOException ex) {
                 // The interruption is swallowed here, so restore the interrupt flag.
                 log.debug("Interrupted while closing input '" + assetItem.getDisplayPath() + "'.", ex);
                 Thread.currentThread().interrupt();
             } catch (IOException ex) {
                 // Close errors are only logged, so they never replace the consumer's result or
                 // its exception.
                 log.error("Failed to close input '" + assetItem.getDisplayPath() + "'.", ex);
             }
         }
     }

     /**
      * Locked resources are skipped under reason "patching.locked", not reported as UnableToPatch
      * like other open failures.
      */
     private Result<PayloadEntryConsumeHandle, ChangeError> createLockedResult(BackupAssetItem assetItem, IOException ex) {
         log.debug("Unable to patch '" + assetItem.getDisplayPath() + "' because a resource was locked.", ex);
         this.logger.logWarning(this.logMessages.getString("B_C_Unable_To_Patch_File") + " " + assetItem.getDisplayPath() + ", skipped (" + ex.getMessage() + ")");
         return Result.createError(ChangeError.create(SkipReason.valueOf("patching.locked")));
     }
}
