package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.selection.SelectionTreeI;

/** Loads data from the service's backup tree in a background thread, within a listing session of the service. */
public abstract class AbstractRpcTableLoader<S, D> implements DataLoader<S, D> {

	protected final SelectionTreeI proxy;

	private final boolean stopPrevious;
	private String session;
	private Terminator running;

	/**
	 * @param session the listing session to use first
	 * @param stopPrevious whether starting a load stops the one still running
	 */
	protected AbstractRpcTableLoader(SelectionTreeI proxy, String session, boolean stopPrevious) {
		this.proxy = proxy;
		this.session = session;
		this.stopPrevious = stopPrevious;
	}

	/** The session given at first, then a new one from the service for each later load. */
	protected synchronized String getNewSession() {
		String result = session != null ? session : proxy.getNewSession();
		session = null;
		return result;
	}

	/** Runs the work in a background thread. */
	protected synchronized Terminator startTask(Runnable work) {
		if (stopPrevious && running != null) {
			running.terminate();
		}
		Thread thread = new Thread(work, getClass().getSimpleName());
		thread.setDaemon(true);
		running = new Terminator(thread);
		thread.start();
		return running;
	}
}
