package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;

/** Loads the children of a parent in the background. */
public interface DataLoader<S, D> {

	/** Stops a load that is running. */
	final class Terminator {

		private final Thread thread;

		public Terminator(Thread thread) {
			this.thread = thread;
		}

		public void terminate() {
			thread.interrupt();
		}

		public boolean isRunning() {
			return thread.isAlive();
		}
	}

	Terminator startChildrenLoad(S parent, DataLoadListener<S, D> listener, TaskFinishedCallBack callBack);
}
