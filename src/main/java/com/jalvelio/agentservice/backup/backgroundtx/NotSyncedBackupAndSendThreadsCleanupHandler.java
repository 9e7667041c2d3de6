/*
 * Cleanup variant for backup and send threads that run independently. The transmit queue is always
 * emptied, so entries not yet sent are discarded. Pills are added with offer, which never waits
 * for room in the queue.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.util.List;
import java.util.concurrent.BlockingQueue;

class NotSyncedBackupAndSendThreadsCleanupHandler
		extends AbstractBackupAndSendThreadsCleanupHandler
{
	private final BlockingQueue<PayloadEntryConsumeHandle> txQ;

	NotSyncedBackupAndSendThreadsCleanupHandler(Logger logger, BackupProcessStats processStats,
			ThreadGroup tg, List<TxConsumer> consumers,
			BlockingQueue<PayloadEntryConsumeHandle> txQ, PayloadEntryConsumeHandle poisonPill)
	{
		super(logger, processStats, tg, consumers, poisonPill);
		this.txQ = txQ;
	}

	@Override
	protected void clearQ(boolean interrupted)
	{
		txQ.clear();
	}

	@Override
	protected void offerPill(PayloadEntryConsumeHandle pill)
	{
		// The queue was emptied just before in execute, so pills are added to an otherwise empty
		// queue. The result of offer is not checked.
		txQ.offer(pill);
	}
}
