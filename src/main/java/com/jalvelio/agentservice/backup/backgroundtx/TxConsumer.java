/*
 * Runs one transmit worker: takes payload entry handles from a shared blocking queue and sends
 * each one over its own SP connection. The connection comes from SsPresendConnector and is opened
 * lazily when the first entry arrives. The shared poison pill object closes the connection and
 * ends the worker. A failure on one entry is logged and that entry skipped, while interrupts end
 * the loop. The end latch is counted down on every exit, and the synced cleanup handler waits on
 * it.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilderImpl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class TxConsumer extends SsPresendConnector implements Runnable
{
	private static final Logger log = Logger.getLogger(TxConsumer.class);

	private final BlockingQueue<PayloadEntryConsumeHandle> queue;
	private final PayloadEntryConsumeHandle poisonPill;
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final int retryDelay;
	private final CountDownLatch endLatch;

	/**
	 * Volatile because the cleanup handler reads it from another thread; only this worker
	 * increments it.
	 */
	private volatile int sentCnt;



	/**
	 * The SSL setting is read once from user settings here, and each consumer gets its own
	 * connection builder.
	 */
	public TxConsumer(BlockingQueue<PayloadEntryConsumeHandle> q, CountDownLatch latch,
			PayloadEntryConsumeHandle poisonPill, com.jalvelio.agentframework.logging.Logger logger,
			int retryDelay, UserSettings userSettings)
	{
		super(logger,
				UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(userSettings),
				new SpConnectionBuilderImpl(BackupCoreFactory.getClientFactory(),
						BackupCoreFactory.getAccountSettings()));
		queue = q;
		this.poisonPill = poisonPill;
		this.logger = logger;
		this.retryDelay = retryDelay;
		this.endLatch = latch;
		sentCnt = 0;
	}

	public int getSentCnt()
	{
		return this.sentCnt;
	}

	/**
	 * The log line is written even when closing throws.
	 */
	@Override
	public void closeConnection() throws IOException
	{
		try
		{
			super.closeConnection();
		}
		finally
		{
			log.info("Tx Thread connection closed.");
		}
	}

	@Override
	public void run()
	{
		Thread currentThread = Thread.currentThread();
		try
		{
			// take blocks until an item arrives. The loop ends on the poison pill, on an
			// interrupt, or when an interrupt exception is rethrown.
			while (!currentThread.isInterrupted())
			{
				PayloadEntryConsumeHandle queueItem = queue.take();

				// Identity comparison: only the exact pill object stops the worker, and it is not
				// put back, so one pill stops one worker.
				if (queueItem == poisonPill) // object comparison
				{
					log.debug("Tx Thread poison pill received, closing connection.");
					closeConnection();
					logger.logInfo("Files sent during pre-send" + ": " + sentCnt);
					return;
				}

				try
				{
					IndexRowEntryI entry = queueItem.getMetaData();

					// An entry of type 3 is rejected here. The exception is caught below and
					// logged, and the worker moves on to the next item.
					if (entry.getType() == 3) // EOF entries should never end up here
					{
						throw new IllegalStateException(
								"TxConsumer does not support entries of type EOF");
					}

					// setupConnection can return normally without connecting, so the check is
					// repeated after it.
					if (!isConnected())
					{
						setupConnection();

						if (!isConnected())
						{
							// Something went wrong retry later
							Thread.sleep(retryDelay);
							// The item just taken is neither put back nor released; the loop moves
							// on to the next one. An interrupt during the sleep ends the worker.
							continue;
						}
					}

					// Checked again because connection setup can take long; an interrupt that
					// arrives meanwhile closes the connection before anything is written.
					if (currentThread.isInterrupted())
					{
						log.debug("Tx Thread interrupted, closing connection.");
						closeConnection();
						return;
					}

					writePayloadEntry(queueItem);

					log.debug("Sent " + entry.getName());
					sentCnt++;
					// The handle is released only after a successful send. An entry that fails is
					// logged below and stays unreleased.
					queueItem.release(false);
				}
				catch (InterruptedIOException ex)
				{
					// Wrap in InterruptedException
					InterruptedException interruptedException = new InterruptedException(
							"Tx Thread interrupted");
					interruptedException.initCause(ex);
					throw interruptedException;
				}
				catch (InterruptedException ex)
				{
					throw ex;
				}
				catch (Exception e)
				{
					log.warn("Unhandled exception in Tx Thread, continuing to the next item.", e);
				}
			}
		}
		catch (InterruptedIOException | InterruptedException ie)
		{
			log.debug("Tx Thread interrupted.", ie);
		}
		catch (Exception e)
		{
			log.warn("Unhandled exception in Tx Thread.", e);
		}
		finally
		{
			// Counted down on every exit path, normal or not, so nothing waiting on the latch is
			// left blocked by a worker that has ended. A null latch is allowed.
			if (endLatch != null)
			{
				endLatch.countDown();
			}
		}
	}
}
