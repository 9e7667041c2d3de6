/*
 * Opens the cached copy of an earlier backed-up item as a decoded, counted and hashed stream and
 * lends it to a BinaryPatchBaseItemConsumer for the length of one read call. The read method
 * builds the stream chain and handles open failures in one of three ways: an interrupt, a retry,
 * or a CacheEntryBad error result. It then passes the stream, a hash provider and the byte counter
 * to the consumer and closes the stream in a finally block. The consumer's result is returned
 * unchanged.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.binary;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeErrorReason;
import com.jalvelio.agentservice.backup.payloadcreation.diff.MessageDigestHashProvider;
import com.jalvelio.agentservice.backup.payloadcreation.diff.MessageDigestProvider;
import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Reads all old base item data and a stream handle
 * that applies the patch.
 *
 */
public class BinaryPatchBaseItem
{
   private static final Logger log = Logger.getLogger(BinaryPatchBaseItem.class);
   private final com.jalvelio.agentframework.logging.Logger logger;
   private final MessageBundle logMessages;
   /**
    * Reused across calls: each warning first applies its pattern from the message bundle and then
    * formats.
    */
   private final MessageFormat msgFormatter = new MessageFormat("");
   private final FileCache fileCache;
   private final DecoupledStreamProvider decoupledStreamProvider;
   private final PayloadRetryCheck retryCheck;
   private final MessageDigestProvider messageDigestProvider;

   public BinaryPatchBaseItem(
      com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages,
      FileCache fileCache,
      DecoupledStreamProvider decoupledStreamProvider,
      PayloadRetryCheck retryCheck, MessageDigestProvider messageDigestProvider)
   {
      this.logger = logger;
      this.logMessages = logMessages;
      this.fileCache = fileCache;
      this.decoupledStreamProvider = decoupledStreamProvider;
      this.retryCheck = retryCheck;
      this.messageDigestProvider = messageDigestProvider;
   }


   public Result<PayloadEntryConsumeHandle,ChangeError> read(
      IndexRowEntryI old, BackupAssetItem assetItem,
      BinaryPatchBaseItemConsumer consumer)
      throws RetryableException, InterruptedException, BackupException
   {

      // One digest instance is shared by the hash provider and the DigestInputStream built below,
      // so the hash the consumer gets from oldHash is computed from the bytes read through the
      // chain.
      MessageDigest oldHashDigest = messageDigestProvider.createDigest(old.getHashType());
      final Provider<Hash> oldHash = new MessageDigestHashProvider(old.getHashType(), oldHashDigest);


      InputStream oldInputStream;
      CounterInputStream oldCounterInputStream;
      try
      {
         // Chain order matters: DataPackInputStream decodes the raw cache stream, the counter then
         // counts decoded bytes, and the digest hashes those same bytes. Decoupled streams sized
         // by the asset size sit between the layers.
         oldInputStream = fileCache.getInputStream(old);
         oldInputStream = decoupledStreamProvider.getStream(old.getAssetSize(), oldInputStream);
         oldInputStream = new DataPackInputStream(oldInputStream);
         oldInputStream = decoupledStreamProvider.getStream(old.getAssetSize(), oldInputStream);
         oldInputStream = oldCounterInputStream = new CounterInputStream(oldInputStream);
         oldInputStream = new DigestInputStream(oldInputStream, oldHashDigest);
         oldInputStream = decoupledStreamProvider.getStream(old.getAssetSize(), oldInputStream);
      }
      catch (InterruptedIOException ex)
      {
         // An interrupted open turns into an InterruptedException that keeps the I/O error as its
         // cause.
         InterruptedException interruptedException = new InterruptedException("Patch interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;
      }
      catch (IOException ex)
      {
         // Retryable errors go to the caller as RetryableException; any other open failure is
         // logged and reported as a CacheEntryBad error result instead of an exception.
         if (retryCheck.isRetryable(ex)) { throw new RetryableException(ex); }
         log.error("Error while creating cache file input stream.", ex);
         msgFormatter.applyPattern(logMessages.getString("B_C_Unable_To_Open_Cached_File_TEMPLATE"));
         logger.logWarning(msgFormatter.format(new Object[] {old.getName()}));
         logger.logWarning(
            logMessages.getString("B_C_Exception_Detail_Message") + ex.getMessage());
         return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryBad));
      }
      try
      {
         // The consumer reads the outermost stream, so every byte it takes passes through the
         // counter and the digest.
         return consumer.consume(oldInputStream, oldHash, oldCounterInputStream);
      }
      finally
      {
         try
         {
            // Only the outermost stream is closed here, and the close runs whether the consumer
            // returned or threw.
            oldInputStream.close();
         }
         catch (InterruptedIOException ex)
         {
            /**
             * If we got our stream close operation interrupted, restore the
             * interrupted flag for the current thread.
             */
            log.debug("Closing old input stream interrupted.", ex);
            Thread.currentThread().interrupt();
         }
         catch (IOException ex)
         {
            // A close failure is only logged, so it does not replace the consumer's result or
            // exception.
            log.warn("Failed to close old input file for '" + assetItem.getDisplayPath() + "'.", ex);
         }
      }

   }

}
