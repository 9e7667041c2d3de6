/*
 * Reads stored block hashes for an asset and lends them to an OldFootprintsItemConsumer together
 * with the old item's hash provider. Subclasses supply how the footprints stream is opened and
 * parsed and where the old hash comes from. A failed open returns CacheEntryMissing. A parse
 * failure or a block length other than 32768 bytes returns CacheEntryBad, unless the error is
 * retryable or an interrupt. The footprints stream stays open while the consumer runs and is
 * closed afterwards.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeErrorReason;
import com.jalvelio.util.invoke.constructs.ex.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

public abstract class AbstractOldFootprintsItem implements OldFootprintsItem
{
   private static final Logger log = Logger.getLogger(AbstractOldFootprintsItem.class);
   private final com.jalvelio.agentframework.logging.Logger logger;
   private final MessageBundle messages;

   private final PayloadRetryCheck retryCheck;

   public AbstractOldFootprintsItem(
      com.jalvelio.agentframework.logging.Logger logger,  MessageBundle messages,
      PayloadRetryCheck retryCheck)
   {
      this.logger = logger;
      this.messages = messages;
      this.retryCheck = retryCheck;
   }

   protected abstract InputStream openFootprintsStream() throws IOException;

   protected abstract BlockHashes loadFootprints(InputStream footprintsInputStream) throws IOException;

   protected abstract Provider<Hash> getOldHashProvider();

   /**
    * Reuse the old hashes.
    */
   @Override
   public Result<PayloadEntryConsumeHandle, ChangeError> read(BackupAssetItem assetItem,
      OldFootprintsItemConsumer consumer) throws RetryableException, InterruptedException
   {
      log.debug("Using existing footprints");
      logger.logDebug(messages.getString("B_C_Loading_footprints_for") + ' '
         + assetItem.getDisplayPath());
      final InputStream footprintsInputStream;
      try
      {
         // Open failures are not checked for retry or interrupt; each one is logged and returned
         // as CacheEntryMissing.
         footprintsInputStream = openFootprintsStream();
      }
      catch (IOException ex)
      {
         logger.logError(
            messages.getString("B_C_Failed_to_load_footprints_for") + ' '
               + assetItem.getDisplayPath(),
            ex);
         return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryMissing));
      }
      final BlockHashes oldHashes;
      try
      {
         oldHashes = loadFootprints(footprintsInputStream);
         // For example, footprints with a 65536-byte block length have their stream closed and are
         // rejected as CacheEntryBad.
         final int oldBlockSize = oldHashes.getBlockSizeBytes();
         // Footprints made with another block length can't be reused.
         if (oldBlockSize != 32768)
         {
            if (log.isDebugEnabled())
            {
               log.debug(
                  "Resized footprint block length:" + oldBlockSize
                     + "!=" + 32768);
            }
            // An IOException from this close falls into the catch blocks below, so it is then
            // handled like a load failure.
            footprintsInputStream.close();
            return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryBad));
         }
      }
      catch(InterruptedIOException ex)
      {
         try
         {
            footprintsInputStream.close();
         }
         catch (InterruptedIOException iex)
         {
            // Close failures here are only logged, so the interrupt from loading is the one
            // thrown.
            log.error("Second interrupted exception ignored.", iex);
         }
         catch (IOException ex2)
         {
            log.error("Failed to close footprints input for '" + assetItem.getDisplayPath() + "'.", ex2);
         }
         InterruptedException interruptedException = new InterruptedException("Loading footprints interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;
      }
      catch (IOException ex)
      {
         try
         {
            footprintsInputStream.close();
         }
         catch (InterruptedIOException iex)
         {
            // If closing is interrupted, that interrupt wins over the load error, which is only
            // logged.
            log.error("Ambient exception ignored in favour of interrupted exception.", ex);
            InterruptedException interruptedException = new InterruptedException("Patch interrupted.");
            interruptedException.initCause(iex);
            throw interruptedException;
         }
         catch (IOException ex2)
         {
            log.error("Failed to close footprints input for '" + assetItem.getDisplayPath() + "'.", ex2);
         }
         // The stream is closed before the retry check, so it is closed whether the error is
         // retried or returned as CacheEntryBad.
         if (retryCheck.isRetryable(ex)) { throw new RetryableException(ex); }

         logger.logError(
            messages.getString("B_C_Failed_to_load_footprints_for") + ' '
               + assetItem.getDisplayPath(),
            ex);
         return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryBad));
      }
      try
      {
         // The block hashes are fully loaded by now; the stream is closed only after the consumer
         // returns or throws.
         return consumer.consume(oldHashes, getOldHashProvider());
      }
      finally {
         try
         {
            footprintsInputStream.close();
         }
         catch (InterruptedIOException ex)
         {
            log.debug("Interrupted while closing old footprints for '" + assetItem.getDisplayPath() + "'.", ex);
            // An interrupted close restores the thread's interrupt flag instead of throwing, so
            // the consumer's result is kept.
            Thread.currentThread().interrupt();
         }
         catch (IOException ex)
         {
            log.error("Failed to close old footprints stream for '" + assetItem.getDisplayPath() + "'.", ex);
         }
      }
   }
}
