package com.tne.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A watchdog timer: once started, it sends an ActionEvent (source: the timer) to its listeners when the delay
 * passes without a {@link #reset()}; with repeats on, it then starts over. Listeners are called on the timers' own
 * daemon thread.
 */
public class TNETimer {

	private static final Logger log = Logger.getLogger(TNETimer.class);

	private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "TNETimer");
		t.setDaemon(true);
		return t;
	});

	private final long delayMs;
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	private volatile boolean repeats;
	private volatile long deadline;
	private ScheduledFuture<?> pending;

	/** @param delayMs the time in milliseconds after which the timer fires */
	public TNETimer(int delayMs, ActionListener listener) {
		this.delayMs = delayMs;
		listeners.add(listener);
	}

	public void setRepeats(boolean repeats) {
		this.repeats = repeats;
	}

	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	/** Starts (or restarts) the countdown. */
	public synchronized void startTimer() {
		deadline = System.currentTimeMillis() + delayMs;
		if (pending != null) {
			pending.cancel(false);
		}
		pending = scheduler.schedule(this::check, delayMs, TimeUnit.MILLISECONDS);
	}

	public void start() {
		startTimer();
	}

	/** Stops the countdown; it does not fire until started again. */
	public synchronized void stopTimer() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	/** Restarts the countdown of a running timer from now (the watchdog is fed). */
	public void reset() {
		deadline = System.currentTimeMillis() + delayMs;
	}

	private void check() {
		synchronized (this) {
			if (pending == null) {
				return;
			}
			long remaining = deadline - System.currentTimeMillis();
			if (remaining > 0) {
				pending = scheduler.schedule(this::check, remaining, TimeUnit.MILLISECONDS);
				return;
			}
			if (repeats) {
				deadline = System.currentTimeMillis() + delayMs;
				pending = scheduler.schedule(this::check, delayMs, TimeUnit.MILLISECONDS);
			} else {
				pending = null;
			}
		}
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "timeout");
		for (ActionListener l : listeners) {
			try {
				l.actionPerformed(event);
			} catch (RuntimeException e) {
				log.error("Timer listener failed", e);
			}
		}
	}
}
