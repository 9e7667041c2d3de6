/*
 * Bundles the transmit consumers, their thread group, the cleanup command and the entry listener
 * for one run. start gives each consumer its own daemon thread in the shared group, named
 * TxConsumer-0, TxConsumer-1 and so on. Being in that group is how the cleanup handler finds and
 * interrupts them.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.util.invoke.constructs.Command;

import java.util.List;

public class TxDiffProcessInfo
{
	private final List<TxConsumer> consumers;
	private final ThreadGroup threadGroup;
	private final Command cleanupHandler;
	private final PayloadEntryAddedListener payloadEntryAddedListener;

	public TxDiffProcessInfo(List<TxConsumer> consumers, ThreadGroup threadGroup,
			Command cleanupHandler, PayloadEntryAddedListener payloadEntryAddedListener)
	{
		this.consumers = consumers;
		this.threadGroup = threadGroup;
		this.cleanupHandler = cleanupHandler;
		this.payloadEntryAddedListener = payloadEntryAddedListener;
	}

	public Command getCleanupHandler()
	{
		return cleanupHandler;
	}

	public PayloadEntryAddedListener getPayloadEntryAddedListener()
	{
		return payloadEntryAddedListener;
	}

	public void start()
	{
		int index = 0;
		for (TxConsumer consumer : this.consumers)
		{
			Thread t = new Thread(threadGroup, consumer, "TxConsumer-" + (index++));
			// Daemon threads do not keep the JVM alive if workers are still blocked on the queue.
			t.setDaemon(true);
			t.start();
		}
	}
}
