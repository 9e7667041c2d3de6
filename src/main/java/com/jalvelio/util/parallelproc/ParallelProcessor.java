package com.jalvelio.util.parallelproc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Processes two input streams block by block on several threads: each block pair is read into a free task, the tasks
 * run in parallel, and their outputs are written in the order of the input.
 */
public abstract class ParallelProcessor<TIn, TOut> {

	protected InputStream inputStream1;
	protected InputStream inputStream2;

	private int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors());
	private final List<ProcessorTask<TIn, TOut>> tasks = new ArrayList<ProcessorTask<TIn, TOut>>();
	private ExecutorService executor;

	public void setNumThreads(int numThreads) {
		this.numThreads = Math.max(1, numThreads);
	}

	public void setInputStream1(InputStream inputStream1) {
		this.inputStream1 = inputStream1;
	}

	public void setInputStream2(InputStream inputStream2) {
		this.inputStream2 = inputStream2;
	}

	/** Makes the tasks and threads (again after {@link #shutdown()}). */
	public synchronized void init() {
		while (tasks.size() < numThreads) {
			tasks.add(createProcessorTask());
		}
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(numThreads, r -> {
				Thread t = new Thread(r, getClass().getSimpleName() + "-worker");
				t.setDaemon(true);
				return t;
			});
		}
	}

	/** Stops the threads; {@link #init()} makes new ones. */
	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public abstract ProcessorTask<TIn, TOut> createProcessorTask();

	/** Reads the next block of the first stream into the buffer; returns the length read. */
	protected abstract int readNextInputDataBlock1(TIn dataBlock) throws IOException;

	/** Reads the next block of the second stream into the buffer; returns the length read. */
	protected abstract int readNextInputDataBlock2(TIn dataBlock) throws IOException;

	protected abstract void writeOutputDataBlock(TOut outputData) throws IOException;

	/** Whether the lengths just read still hold data to process. */
	protected abstract boolean endOfInputCheck(int len1, int len2);

	/** Reads, processes and writes all blocks of the input streams. */
	public void processStream() throws InterruptedException, InterruptedIOException, IOException {
		init();
		Deque<ProcessorTask<TIn, TOut>> free = new ArrayDeque<ProcessorTask<TIn, TOut>>(tasks.subList(0, numThreads));
		Deque<Future<TOut>> running = new ArrayDeque<Future<TOut>>();
		Deque<ProcessorTask<TIn, TOut>> runningTasks = new ArrayDeque<ProcessorTask<TIn, TOut>>();
		try {
			boolean more = true;
			while (more || !running.isEmpty()) {
				if (Thread.interrupted()) {
					throw new InterruptedException("Parallel processing interrupted");
				}
				if (more && !free.isEmpty()) {
					ProcessorTask<TIn, TOut> task = free.poll();
					task.block1Len = Math.max(0, readNextInputDataBlock1(task.getInputDataBlock1()));
					task.block2Len = Math.max(0, readNextInputDataBlock2(task.getInputDataBlock2()));
					more = endOfInputCheck(task.block1Len, task.block2Len);
					if (more) {
						running.add(executor.submit(task::processData));
						runningTasks.add(task);
					} else {
						free.add(task);
					}
				} else {
					writeOutputDataBlock(result(running.poll()));
					free.add(runningTasks.poll());
				}
			}
		} finally {
			for (Future<TOut> f : running) {
				f.cancel(true);
			}
		}
	}

	private TOut result(Future<TOut> future) throws InterruptedException, IOException {
		try {
			return future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IOException("Parallel processing failed: " + cause, cause);
		}
	}
}
