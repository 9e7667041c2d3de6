/*
 * Opens the current contents of a backup asset as a counted, checksummed stream and lends it to a
 * BinaryPatchChangedItemConsumer. The shared Checksums content digest is reset first. Open
 * failures become an interrupt, a retry, or a skip error result. After the consumer finishes or
 * throws, the item's stream is invalidated and the wrapper chain closed.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.binary;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * Reads in fresh asset file data for the binary patch,
 *  and any other hashing operations.
 *
 */
public class BinaryPatchChangedItem
{

   private static final Logger log = Logger.getLogger(BinaryPatchChangedItem.class);
   private final com.jalvelio.agentframework.logging.Logger logger;
   private final MessageBundle logMessages;
   private final PayloadRetryCheck retryCheck;
   private final DecoupledStreamProvider decoupledStreamProvider;
   private final Checksums checksums;

   public BinaryPatchChangedItem(com.jalvelio.agentframework.logging.Logger logger,
      MessageBundle logMessages, DecoupledStreamProvider decoupledStreamProvider,
      Checksums checksums, PayloadRetryCheck retryCheck)
   {
      this.logger = logger;
      this.logMessages = logMessages;
      this.retryCheck = retryCheck;
      this.decoupledStreamProvider = decoupledStreamProvider;
      this.checksums = checksums;
   }

   public Result<PayloadEntryConsumeHandle,ChangeError> read(
      BackupAssetItem item, long assetSize, BinaryPatchChangedItemConsumer consumer)
      throws RetryableException, InterruptedException
   {

      // Must happen before wrapping, otherwise the content digest would still hold bytes from an
      // earlier item.
      checksums.resetContentDigest();

      final InputStream newInputStream;
      final CounterInputStream newCounterInputStream;
      try
      {
         InputStream inputStream = item.getInputStream();
         // The counter sits directly on the file stream, so it counts raw file bytes, while the
         // content digest is the outermost wrapper and sees what the consumer reads.
         newCounterInputStream = new CounterInputStream(inputStream);
         inputStream = newCounterInputStream;
         inputStream = decoupledStreamProvider.getStream(assetSize, inputStream);
         newInputStream = checksums.contentDigestWrap(inputStream);
      }
      catch (InterruptedIOException ex)
      {
         InterruptedException interruptedException = new InterruptedException("Patch interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;
      }
      catch (IOException ex)
      {
         // A non-retryable failure is logged and returned as the unable-to-open skip reason rather
         // than thrown.
         if (retryCheck.isRetryable(ex)) { throw new RetryableException(ex); }
         log.warn("Failed to open input file '" + item.getDisplayPath() + "'.", ex);
         logger.logWarning(
            logMessages.getString("B_C_Unable_To_Open_File") + ' ' + item.getDisplayPath()
               + ", reason:" + ex.getMessage());
         return Result.createError(
            ChangeError.create(SkipReason.valueOf("skipped.unable.to.open.file")));
      }

      try
      {
         // Both the checksummed stream and the raw counter are passed on; the consumer's result is
         // returned unchanged.
         return consumer.consume(newInputStream, newCounterInputStream);
      } finally
      {
         try
         {
            // The item is told its stream is no longer valid before the wrapper chain is closed;
            // this runs even when the consumer throws.
            item.invalidateInputStream();
            newInputStream.close();
         }
         catch (InterruptedIOException ex)
         {
            /*
             * If we got interrupted while closing the stream, reset the
             * interrupted flag of the current thread.
             */
            log.debug("Closing new input stream interrupted.", ex);
            Thread.currentThread().interrupt();
         }
         catch (IOException ex)
         {
            // Close failures are only logged, so the consumer's result or exception stands.
            log.warn("Failed to close input file '" + item.getDisplayPath() + "'.", ex);
         }
      }

   }
}
