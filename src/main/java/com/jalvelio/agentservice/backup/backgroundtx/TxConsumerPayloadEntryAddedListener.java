/*
 * Puts each newly added payload entry into the transmit queue and ignores handles that are not
 * available.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.util.concurrent.BlockingQueue;

public class TxConsumerPayloadEntryAddedListener implements PayloadEntryAddedListener
{
	private final BlockingQueue<PayloadEntryConsumeHandle> txQ;
	private final boolean syncBackupAndSendThreads;

	public TxConsumerPayloadEntryAddedListener(BlockingQueue<PayloadEntryConsumeHandle> txQ,
			boolean syncBackupAndSendThreads)
	{
		this.txQ = txQ;
		this.syncBackupAndSendThreads = syncBackupAndSendThreads;
	}

	@Override
	public void entryAdded(PayloadEntryConsumeHandle entryHandle)
	{
		if (!entryHandle.isAvailable()) return;

		// In synced mode, put waits for room and so holds back the thread that adds entries; if
		// that wait is interrupted, the flag is restored and the entry is not queued. Otherwise
		// offer never waits, and on a full bounded queue the entry is not added.
		if (syncBackupAndSendThreads)
		{
			try
			{
				txQ.put(entryHandle);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		else
		{
			txQ.offer(entryHandle);
		}
	}
}
