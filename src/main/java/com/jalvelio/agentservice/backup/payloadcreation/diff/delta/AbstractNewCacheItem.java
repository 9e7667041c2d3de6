/*
 * Writes a new cache entry for an asset while patch code streams data into it, then commits or
 * cancels that entry. write gets a produce handle from the CacheTarget, opens an output stream
 * through a subclass hook, wraps it in a sink and lends it to a CacheItemConsumer. An error
 * result, an interrupt or a retryable exception cancels the entry. A successful result commits it
 * with the expected size and the count read from the caller's counter. The public static helpers
 * close the stream before they commit or cancel.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeErrorReason;
import com.jalvelio.util.stream.CounterInputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Reads fresh asset item data for patch and writes a new cache file.
 *
 */
public abstract class AbstractNewCacheItem implements NewCacheItem
{
   private static final Logger log = Logger.getLogger(AbstractNewCacheItem.class);
   private final com.jalvelio.agentframework.logging.Logger logger;
   private final MessageBundle messageBundle;
   private final PayloadRetryCheck retryCheck;
   private final CacheTarget cacheTarget;

   public AbstractNewCacheItem(
      com.jalvelio.agentframework.logging.Logger logger, MessageBundle messageBundle,
      PayloadRetryCheck retryCheck, CacheTarget cacheTarget)
   {
      this.logger = logger;
      this.messageBundle = messageBundle;
      this.retryCheck = retryCheck;
      this.cacheTarget = cacheTarget;
   }

   /**
    * Subclass hook that opens the stream the cache data is written to; an IOException here cancels
    * the entry.
    */
   protected abstract OutputStream createOutputStream(CacheProduceHandle produceHandle) throws IOException;

   /**
    * Subclass hook that wraps the opened stream in the sink handed to the consumer.
    */
   protected abstract CacheSink createSink(OutputStream newCacheOutputStream);

   @Override
   public Result<PayloadEntryConsumeHandle, ChangeError> write(
      PayloadEntry payloadEntryHandle, long expectedAssetSize, CounterInputStream newCounterInputStream,
      CacheItemConsumer consumer) throws RetryableException, InterruptedException
   {

      final IndexRowEntryI entry = payloadEntryHandle.getMetaData();
      final CacheProduceHandle produceHandle = cacheTarget.getProduceHandle(entry);

      // Starts null so the cancel helper can still run if the open fails; the helper then skips
      // the close and only cancels the handle.
      OutputStream newCacheOutputStream = null;
      try
      {
         newCacheOutputStream = createOutputStream(produceHandle);
      }
      catch (InterruptedIOException ex)
      {
         try
         {
            closeStreamAndCancel(entry, produceHandle, newCacheOutputStream);
         }
         catch (InterruptedException iex)
         {
            // If cancelling is itself interrupted, that InterruptedException is thrown and the
            // original I/O error is only logged.
            log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
            throw iex;
         }
         InterruptedException interruptedException = new InterruptedException("Opening temporary cache output interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;
      }
      catch (IOException ex)
      {
         try
         {
            closeStreamAndCancel(entry, produceHandle, newCacheOutputStream);
         }
         catch (InterruptedException iex)
         {
            log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
            throw iex;
         }
         // The handle is cancelled before the retry check, so the entry is cancelled whether the
         // error is retried or returned as CacheEntryCreateFailed.
         if (retryCheck.isRetryable(ex)) { throw new RetryableException(ex); }
         log.error("Failed to open temporary cache output for '" + entry.getName() + "'.", ex);
         return Result.createError(ChangeError.create(ChangeErrorReason.CacheEntryCreateFailed));
      }

      final Result<PayloadEntryConsumeHandle, ChangeError> result;
      try
      {
         result = consumer.consume(createSink(newCacheOutputStream));
      }
      catch (InterruptedException ex)
      {
         try
         {
            // A second interrupt during cancel is only logged; the first InterruptedException is
            // the one rethrown.
            closeStreamAndCancel(entry, produceHandle, newCacheOutputStream);
         }
         catch (InterruptedException iex)
         {
            /*
             * Print only a debug statement and raise the original exception.
             */
            log.debug("Ignoring second interrupted exception.", iex);
         }
         throw ex;
      }
      catch (RetryableException ex)
      {
         try
         {
            // Here an interrupt while cancelling replaces the RetryableException, which is only
            // logged.
            closeStreamAndCancel(entry, produceHandle, newCacheOutputStream);
         }
         catch (InterruptedException iex)
         {
            /*
             * Print the ambient exception and take the inbound interrupted
             * exception.
             */
            log.warn("Ambient exception ignored in favour of interrupted exception.", ex);
            throw iex;
         }
         throw ex;
      }

      if (result.isError()) {
         closeStreamAndCancel(entry, produceHandle, newCacheOutputStream);
      }
      else
      {
         // The actual size is the counter's bytes read at this point; for example, an expected
         // size of 1000 with 998 bytes read calls commit(1000, 998).
         closeStreamAndCommit(logger, messageBundle, entry, produceHandle, newCacheOutputStream, expectedAssetSize, newCounterInputStream.getBytesRead());
      }

      return result;

   }

   /**
    * Closes the stream first and commits only if the close succeeded. A close or commit
    * IOException is logged and the handle cancelled without throwing, so the caller's result is
    * left as it was. An interrupted close or commit cancels the handle and becomes an
    * InterruptedException.
    */
   public static void closeStreamAndCommit(
      com.jalvelio.agentframework.logging.Logger logger, MessageBundle messageBundle, IndexRowEntryI entry,
      CacheProduceHandle produceHandle, OutputStream newCacheOutputStream,
      long expectedAssetSize, long actualAssetSize) throws InterruptedException
   {
      try
      {
         newCacheOutputStream.close();
         produceHandle.commit(expectedAssetSize, actualAssetSize);
      }
      catch (InterruptedIOException ex)
      {
         try
         {
            /**
             * Remember, the handle can need to be cancelled if
             * the stream closes or not.
             */
            produceHandle.cancel();
         }
         catch (InterruptedException iex)
         {
            /**
             * Ignore this one.
             */
            log.debug("Second interrupted exception ignored.", iex);
         }
         InterruptedException interruptedException = new InterruptedException("Commit interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;

      }
      catch (IOException ex)
      {
         final String msg =
            messageBundle.getString("B_C_Failed_To_Close_Temporary_Cache_Output_For") + " '"
               + entry.getName() + "'.";
         log.error(msg, ex);
         logger.logError(msg);
         produceHandle.cancel();
      }
   }

   /**
    * Closes the stream if there is one, then cancels the handle; the handle is cancelled on the
    * success path and when close throws an IOException.
    */
   public static void closeStreamAndCancel(
      IndexRowEntryI entry, CacheProduceHandle produceHandle, OutputStream newCacheOutputStream
      ) throws InterruptedException
   {
      try
      {
         if (null != newCacheOutputStream)
         {
            newCacheOutputStream.close();
         }
         /**
          * Remember, the handle can need to be cancelled if
          * the stream closes or not.
          */
         produceHandle.cancel();
      }
      catch (InterruptedIOException ex)
      {
         try
         {
            /**
             * Remember, the handle can need to be cancelled if
             * the stream closes or not.
             */
            produceHandle.cancel();
         }
         catch (InterruptedException iex)
         {
            /**
             * Ignore this one.
             */
            log.debug("Second interrupted exception ignored.", iex);
         }
         // After cancelling, the interrupted close is reported as an InterruptedException whose
         // cause is the I/O error.
         InterruptedException interruptedException = new InterruptedException("Cancel interrupted.");
         interruptedException.initCause(ex);
         throw interruptedException;
      }
      catch (IOException ex)
      {
         log.error("Failed to close temporary cache output for '"
            + entry.getName() + "'.", ex);
         // Unlike the interrupted case, an InterruptedException from this cancel goes to the
         // caller.
         produceHandle.cancel();
      }
   }

}
