package com.jalvelio.util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/** Runs the tasks given to it one after the other on its own daemon thread. */
public class Worker {

	private static final Logger log = Logger.getLogger(Worker.class);

	/** How to stop the worker. */
	public enum Terminate {
		/** Interrupt the running task and drop the queued ones. */
		ABORT
	}

	private final ExecutorService executor;

	public Worker(final String name) {
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	/** Queues the task. */
	public void add(final Runnable task) {
		executor.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				log.error("Background task failed", e);
			}
		});
	}

	public void terminate(Terminate how) {
		List<Runnable> dropped = executor.shutdownNow();
		if (!dropped.isEmpty()) {
			log.debug(how + ": dropped " + dropped.size() + " queued tasks");
		}
	}
}
