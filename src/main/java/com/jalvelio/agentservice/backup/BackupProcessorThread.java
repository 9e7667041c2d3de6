/*
 * Runs one backup task on its own thread, with its priority lowered through PriorityControl while
 * the task runs. The thread is also the InterruptionToken given to backup code, which can poll
 * isInterrupted on it. There are two ways to interrupt it: interrupt() cancels the coordinator and
 * then sets the thread flag, while interrupt(String) only stores a message on the coordinator, and
 * does so only on the first call.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.InterruptionToken;
import com.jalvelio.agentservice.throttling.PriorityControl;
import com.jalvelio.util.exceptions.ArgumentNullException;

import org.apache.log4j.Logger;

public class BackupProcessorThread extends Thread implements InterruptionToken
{
	private static final Logger log = Logger.getLogger(BackupProcessorThread.class);
	private final PriorityControl threadPriorityControl;
	private final BackupProcessor processor;
	private final BackupCoordinator coordinator;
	private final Runnable task;
	
	/**
	 * Creates a new instance of BackupProcessorThread
	 */
	public BackupProcessorThread(
		PriorityControl threadPriorityControl,
		BackupCoordinator coordinator,
		BackupProcessor processor,
		Runnable task
	) {
		if(threadPriorityControl == null) {
			throw new ArgumentNullException("threadPriorityControl");
		}
		if(coordinator == null) {
			throw new ArgumentNullException("coordinator");
		}
		if(task == null) {
			throw new ArgumentNullException("task");
		}
		this.threadPriorityControl = threadPriorityControl;
		this.coordinator = coordinator;
		// The processor is stored without a null check, unlike the other arguments, so
		// getProcessor may return null.
		this.processor = processor;
		this.task = task;
	}
	
	public BackupProcessor getProcessor() {
		return this.processor;
	}

	public BackupCoordinator getCoordinator() {
		return this.coordinator;
	}

	@Override
	public boolean isInterrupted() {
		return super.isInterrupted();
	}
	
	@Override
	public void interrupt() {
		coordinator.cancel();
		super.interrupt();
	}

	@Override
	public void interrupt(String message) {
		log.debug("interruptBackup: start");
		// If the flag is already set, a later call does nothing, so the first message stays in
		// place.
		if(!isInterrupted()) {
			log.debug("interruptBackup: backup currently un-interrupted");
			coordinator.setInterruptMessage(message);
			super.interrupt();
		}
	}

	public void run() {
		// The name is set inside run, so it applies only once the thread has started.
		setName("Backup Processor");
		log.debug("run: start");
		try {
			log.debug("run: indexModel set");
			// dip is inside the try, so up still runs in the finally when dip or the task throws.
			threadPriorityControl.dip();
			task.run();
		} finally {
			log.debug("run: finalised");
			threadPriorityControl.up();
		}
	}
}
