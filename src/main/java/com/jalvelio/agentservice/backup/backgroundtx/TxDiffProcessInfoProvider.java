/*
 * Assembles everything needed to send backup payload entries in the background. It reads three
 * settings: the queue capacity, the disk-usage flag and the retry delay. It then creates one
 * bounded queue and hands it to the consumers, the cleanup handler and the listener that feeds it.
 * The consumers, the cleanup handler and the listener also share one poison-pill instance and,
 * when the backup and send threads are synced, one latch. The cleanup handler and the listener are
 * chosen to match the sync mode.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupProcessStats;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.util.Dynamic;
import com.jalvelio.util.invoke.constructs.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

public class TxDiffProcessInfoProvider {

	private final Logger logger;
	private final UserSettings userSettings;
	private final BackupProcessStats processStats;

	public TxDiffProcessInfoProvider(Logger logger, UserSettings userSettings, BackupProcessStats processStats) {
		this.logger = logger;
		this.userSettings = userSettings;
		this.processStats = processStats;
	}

	public TxDiffProcessInfo getProcessInfo() {
		final int txThreadCount = 1;
		int txQueueCapacity = UserSetting.BACKUP_TXQUEUE_CAPACITY.getInt(userSettings);
		int txQueueSize;
		boolean backupAndSendThreadsSynced;
		// Syncing is only allowed with a positive capacity. For example, a capacity of 0 gives an
		// unsynced queue of 1000 slots, while a capacity of 50 gives 50 slots and takes the sync
		// flag from the disk-usage setting.
		if (txQueueCapacity > 0) {
			backupAndSendThreadsSynced = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(userSettings);
			txQueueSize = txQueueCapacity;
		} else {
			backupAndSendThreadsSynced = false;
			txQueueSize = 1000;
		}
		// The latch counts one per consumer thread and is null when the threads are not synced.
		CountDownLatch consumersDoneLatch = backupAndSendThreadsSynced ? new CountDownLatch(txThreadCount) : null;
		int retryDelay = UserSetting.CONNECTION_RETRIES_DELAY.getInt(userSettings);

		BlockingQueue<PayloadEntryConsumeHandle> txQ = new ArrayBlockingQueue<PayloadEntryConsumeHandle>(txQueueSize, false);

		// This single marker instance is passed to every consumer and to the cleanup handler.
		final PayloadEntryConsumeHandle poisonPill = Dynamic
			.unsupported(PayloadEntryConsumeHandle.class);
		List<TxConsumer> consumers = new ArrayList<>();
		for (int i = 0; i < txThreadCount; ++i) {
			TxConsumer consumer = new TxConsumer(txQ, consumersDoneLatch, poisonPill, logger, retryDelay, userSettings);
			consumers.add(consumer);
		}
		ThreadGroup threadGroup = new ThreadGroup("txthreads");
		threadGroup.setDaemon(true);
		
		Command cleanupHandler;
		// Only the synced handler receives the latch.
		if(backupAndSendThreadsSynced) {
			cleanupHandler = new SyncedBackupAndSendThreadsCleanupHandler(logger, processStats, threadGroup, consumers, txQ, consumersDoneLatch, poisonPill);
		}else {
			cleanupHandler = new NotSyncedBackupAndSendThreadsCleanupHandler(logger, processStats, threadGroup, consumers, txQ, poisonPill);
		}
		PayloadEntryAddedListener payloadEntryAddedListener = new TxConsumerPayloadEntryAddedListener(txQ, backupAndSendThreadsSynced);
		return new TxDiffProcessInfo(consumers, threadGroup, cleanupHandler, payloadEntryAddedListener);
	}

}
