package com.jalvelio.agentframework.gui.tasks;

import javax.swing.SwingUtilities;

/** Told on the event thread when work done in the background is over: its result, then that it finished. */
public abstract class TaskFinishedCallBack {

	public abstract void setResult(Object result);

	public abstract void finished();

	/** Hands the result over on the event thread (may be called from any thread). */
	public final void complete(final Object result) {
		Runnable handOver = new Runnable() {
			@Override
			public void run() {
				setResult(result);
				finished();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			handOver.run();
		} else {
			SwingUtilities.invokeLater(handOver);
		}
	}
}
