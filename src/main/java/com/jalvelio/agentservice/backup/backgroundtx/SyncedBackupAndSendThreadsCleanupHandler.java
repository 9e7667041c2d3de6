/*
 * Cleanup variant for backup and send threads that run in step. When the calling thread was not
 * interrupted, queued entries are kept so workers send them before they reach their pills. In that
 * case finish waits on the latch that each worker counts down as it ends. Only after an interrupt
 * is the queue emptied and the base class's timed wait, with its interrupts, used instead.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

class SyncedBackupAndSendThreadsCleanupHandler
		extends AbstractBackupAndSendThreadsCleanupHandler
{
	private final BlockingQueue<PayloadEntryConsumeHandle> txQ;
	private final CountDownLatch consumersDoneLatch;

	SyncedBackupAndSendThreadsCleanupHandler(Logger logger, BackupProcessStats processStats,
			ThreadGroup tg, List<TxConsumer> consumers,
			BlockingQueue<PayloadEntryConsumeHandle> txQ, CountDownLatch consumersDoneLatch,
			PayloadEntryConsumeHandle poisonPill)
	{
		super(logger, processStats, tg, consumers, poisonPill);
		this.txQ = txQ;
		this.consumersDoneLatch = consumersDoneLatch;
	}

	@Override
	protected void clearQ(boolean interrupted)
	{
		if (!interrupted) return;

		txQ.clear();
	}

	@Override
	protected void offerPill(PayloadEntryConsumeHandle pill)
	{
		try
		{
			// put waits for room, so a pill is not lost on a full queue. If the wait is
			// interrupted, the flag is restored and that pill is not queued.
			txQ.put(pill);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void finish(boolean interrupted)
	{
		if (interrupted)
		{
			super.finish(interrupted);
		}
		else
		{
			try
			{
				// Waits with no time limit. It returns when the latch reaches zero, or right away
				// if this thread is interrupted.
				consumersDoneLatch.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
