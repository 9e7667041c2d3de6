/*
 * Shuts down a group of transmit consumer threads at the end of a backup. execute lets the
 * subclass empty the queue and then queues one poison pill per consumer. It adds each consumer's
 * sent count and transmit time into the stats and the log, clears the consumer list, and calls
 * finish to wait for the thread group to die. Subclasses decide when the queue is cleared, how
 * pills are queued, and how the final wait is done.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Command;

import java.util.List;

import org.apache.log4j.Logger;

abstract class AbstractBackupAndSendThreadsCleanupHandler implements Command
{
	private final Logger log = Logger.getLogger(AbstractBackupAndSendThreadsCleanupHandler.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final BackupProcessStats processStats;
	private final ThreadGroup tg;
	private final List<TxConsumer> consumers;
	private final PayloadEntryConsumeHandle poisonPill;

	AbstractBackupAndSendThreadsCleanupHandler(com.jalvelio.agentframework.logging.Logger logger,
			BackupProcessStats processStats, ThreadGroup tg, List<TxConsumer> consumers,
			PayloadEntryConsumeHandle poisonPill)
	{
		if (poisonPill == null)
		{
			throw new ArgumentNullException("poisonPill");
		}
		this.logger = logger;
		this.processStats = processStats;
		this.tg = tg;
		this.consumers = consumers;
		this.poisonPill = poisonPill;
	}

	protected abstract void clearQ(boolean interrupted);
	protected abstract void offerPill(PayloadEntryConsumeHandle pill);

	/**
	 * Polls in a busy loop while any thread in the group is alive. For the first 10 seconds it
	 * only polls. After that it interrupts the whole group on every pass. Once more than 60
	 * seconds have passed it stops waiting and returns, even if threads are still alive.
	 */
	protected void finish(boolean interrupted)
	{
		log.debug("Interrupting tx thread group");

		long start = System.currentTimeMillis();
		while (hasActiveThreads())
		{
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed < 10000) continue;

			tg.interrupt();

			if (elapsed > 60000) break;
		}
	}

	/**
	 * Stops at the first live thread and yields the processor before returning true, so the
	 * polling loop in finish gives the other threads time to run. The array is sized from
	 * activeCount, which is only an estimate, so unused slots stay null and are skipped. A
	 * SecurityException is logged and reported as no active threads.
	 */
	private boolean hasActiveThreads()
	{
		boolean foundActiveThread = false;
		try
		{
			Thread[] threads = new Thread[tg.activeCount()];
			tg.enumerate(threads);
			for (Thread t : threads)
			{
				if (t == null) continue;

				if (t.isAlive())
				{
					foundActiveThread = true;
					Thread.yield();
					break;
				}
			}
		}
		catch (SecurityException e)
		{
			log.error("Security exception closing threads", e);
		}
		return foundActiveThread;
	}

	@Override
	public void execute()
	{
		// The interrupt flag is read once, before any cleanup, and the same value steers both how
		// the queue is cleared and how finish waits.
		boolean interrupted = Thread.currentThread().isInterrupted();
		clearQ(interrupted);

		int totalSent = 0;
		long totalTxTime = 0L;
		log.info("Cleanup Tx Threads.");
		for (TxConsumer consumer : consumers)
		{
			// One pill is queued per consumer, so each worker can take one and stop. The counts
			// are read right after queuing, so they do not include anything a worker sends after
			// this point.
			offerPill(poisonPill);
			totalSent += consumer.getSentCnt();
			totalTxTime += consumer.getTxTime();
		}
		processStats.txTime = totalTxTime;
		logger.logInfo(Shortcuts.$S("B_P_Files_sent_during_backup_creation") + ":" + totalSent);
		// After clearing, a second execute would queue no pills and would record zero transmit
		// time.
		consumers.clear();

		finish(interrupted);
	}
}
