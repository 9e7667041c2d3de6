/*
 * Runs a subclass's execute on its own thread, which pushes items with add while consumer threads
 * pull them with getChunk. The item list, the done flag and any error are shared between those
 * threads, and the list is read and changed under a lock on the sessionId copy. getChunk polls
 * with Thread.yield until a large enough chunk is ready, the worker ends or the time limit passes.
 * An exception from execute is passed on to the consumer, and canRelease reports when the thread
 * has ended and every item has been taken.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.selection.BackupSetI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class Collector<T> extends Thread {
	
	private static final int SMALLEST_SIZE = 20;
	protected static final long TIMEOUT_MS = 30000;
	protected final String sessionId;
	private final BackupSetI backupset;
	private final String path;
	
	// Access to these variables needs to be synchronized on sessionId to avoid racing
	private List<T> collected = new LinkedList<>();
	private boolean completed = false;
	private Exception error = null;
	
	public Collector(BackupSetI backupset, String sessionId, String path) {
		if(backupset == null || sessionId == null) {
			throw new IllegalArgumentException("Backupset and Session parameters are required");
		}
		this.backupset = backupset;
		// new String gives a distinct object, so locking on it cannot clash with other code that
		// holds the caller's string or an interned equal one.
		this.sessionId = new String(sessionId);
		this.path = (path != null ? path : "/");
		setName("Collector");
	}
	
	public boolean canRelease() {
		if(getState() == State.TERMINATED) {
			synchronized(sessionId) {
				if(completed && collected.size() == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public BackupSetI getBackupSet() {
		return backupset;
	}
	
	public abstract void execute() throws Exception;
	
	protected final void complete() {
		completed = true;
	}
	
	protected final boolean busy() {
		return !completed;
	}
	
	/**
	 * Copies items under the lock in batches of 250 at first and 2000 after that, releasing the
	 * lock between batches so getChunk can get in. Every 30 items it checks for interruption, and
	 * on interrupt it clears the whole list, items from earlier calls included, and returns.
	 */
	protected final void add(Iterable<T> items) {
		if(items == null) {
			return;
		}
		// Avoid continuous pauses/waiting on the thread, yet avoid locking for extensive amount of time to avoid starvation:
		Iterator<T> it = items.iterator();
		Thread thread = Thread.currentThread();
		int batchSize = 250;
		
		while(it.hasNext()) {
			int i=0;
			synchronized(sessionId) {
				while(it.hasNext() && i<batchSize) {
					if(i%30 == 0 && thread.isInterrupted()) {
						collected.clear();
						return;
					}
					collected.add(it.next());
					++i;
				}
				batchSize = 2000;
			}
		}
	}
	
	/**
	 * Returns -1 to mean wait. Once the worker is done it returns everything available. Otherwise
	 * it waits when minSize is 0 or less or fewer than minSize items are ready, caps the result at
	 * maxSize, or takes everything when maxSize is below minSize. For example, 500 available with
	 * min 100 and max 200 gives 200, and 50 available gives -1.
	 */
	private final int chunkSize(int available, int minSize, int maxSize) {
		// NOTE: Should never be accessed outside a synchronized(sessionId) block!
		if(!busy()) {
			return available;
		}
		if(minSize <= 0) {
			return -1;
		}
		if(available < minSize) {
			return -1;
		}
		else if(maxSize >= minSize) {
			return maxSize < available ? maxSize : available;
		}
		else {
			return available;
		}
	}
	
	/**
	 * Copies the given range into a new ArrayList with capacity at least 20, clamping a negative
	 * from to 0 and an out-of-range to to the size.
	 */
	private final List<T> createSubList(List<T> oldList, int from, int to) {
		int size = oldList.size();

		if(size < SMALLEST_SIZE) {
			size = SMALLEST_SIZE;
		}
		
		List<T> result = new ArrayList<>(size);
		if(from < 0) {
			from = 0;
		}
		if(to < 0 || to > oldList.size()) {
			to = oldList.size();
		}
		result.addAll(oldList.subList(from,to));
		return result;
	}
	
	/**
	 * The deadline is fixed on entry, so the total wait is bounded by getChunckScanTimeOut however
	 * many times the loop spins. Items are handed out only while no error is set, and once one is
	 * set it is thrown even if items remain. InterruptedException, IOException and PluginException
	 * are rethrown as they are, and anything else is wrapped in an IOException that keeps the
	 * cause and stack trace.
	 */
	public final List<T> getChunk(int minCount, int maxCount) throws InterruptedException, IOException, PluginException {
		for(long timeout = System.currentTimeMillis() + getChunckScanTimeOut();;) {
			synchronized(sessionId) {
				int available = collected.size();
				int chunk = chunkSize(available, minCount, maxCount);
				if(chunk >= 0 && error == null) {
					List<T> result = new ArrayList<>(chunk);
					for(int i=0; i<chunk; ++i) {
						result.add(collected.get(i));
					}
					if(chunk == available) {
						collected.clear();
					}
					else {
						collected = createSubList(collected, chunk, collected.size());
					}
					return result;
				}
				if(error != null) {
					if(error instanceof InterruptedException) {
						throw (InterruptedException)error;
					}
					else if(error instanceof IOException) {
						throw (IOException)error;
					}
					else if(error instanceof PluginException) {
						throw (PluginException)error;
					}
					else {
						IOException e = new IOException(error.getClass().getSimpleName()+": "+error.getMessage());
						e.initCause(error);
						e.setStackTrace(error.getStackTrace());
						throw e;
					}
				}
				switch(getState()) {
				// Once the thread has ended, whatever remains is drained and returned, which may
				// be an empty list.
				case TERMINATED: {
					List<T> result = new ArrayList<>(collected.size());
					result.addAll(collected);
					collected.clear();
					return result;
				}
				default: // fall out
				}
			}
			// The deadline is checked outside the lock, and running past it raises
			// InterruptedException.
			if(System.currentTimeMillis()>timeout) {
				throw new InterruptedException("Wait for node scan timed out");
			}
			Thread.yield();
		}
	}
	
	protected long getChunckScanTimeOut() {
		return TIMEOUT_MS;
	}
	
	@Override
	public int hashCode() {
		return sessionId.hashCode()+path.hashCode();
	}
	
	@Override
	public boolean equals(Object ref) {
		if(ref == null) {
			return false;
		}
		if(ref.getClass() != this.getClass()) {
			return false;
		}
		return ((Collector<?>)ref).path.equals(this.path);
	}
	
	@Override
	public String toString() {
		return "collector://"+sessionId+"/"+path;
	}
	
	/**
	 * The exception from execute is stored for getChunk to rethrow. complete runs in finally, so
	 * consumers stop waiting even when execute fails.
	 */
	@Override
	public final void run() {
		try {
			execute();
		} catch(Exception e) {
			error = e;
			Logger.getLogger(this.getClass()).error(e);
		} finally {
			complete();
		}
	}
	
}
