/*
 * Converts every cache entry between plain and encrypted storage as one task, calling
 * FileCacheImpl.encryptEntry or decryptEntry for each name from getCacheEntries. That list is
 * built from the current encrypted flag, so the flag must still describe the old format when the
 * task runs. Progress counts processed entries out of the list size, and a failure on one entry is
 * logged without stopping the rest.
 */
package com.jalvelio.agentservice.cache;

import com.jalvelio.agentframework.tasks.GenericTask;
import com.jalvelio.util.ProgressIndicatorI;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Task used to en/decrypt the cache.
 *
 */
public class FileCipherTask implements GenericTask, ProgressIndicatorI {
	private static Logger log4j = Logger.getLogger(FileCipherTask.class);
	private int value = 0;
	private int max = 10;
	public static final int DECRYPT = 0;
	public static final int ENCRYPT = 1;
	private int mode;
	private static final boolean DEBUG = false;
	
	public FileCipherTask(int mode) {
		this.mode = mode;
	}


	public int getTaskProgressValue() {
		return value;
	}


	public int getTaskProgressMax() {
		return max;
	}


	public float getTaskProgressPercentageComplete() {
		int max = getTaskProgressMax();
		// For example, 3 entries done out of 12 gives 100 * 3 / 12 = 25.0, and a max of 0 gives 0
		// instead of dividing by zero.
		return (max == 0) ? 0 : (100F * getTaskProgressValue() / max);
	}


	public String getTaskMessage() {
		if (mode == DECRYPT) {
			return "Decrypting cache";
		} else {
			return "Encrypting cache";
		}
	}


	public void doTask() {
		// Any mode other than ENCRYPT, not only DECRYPT, runs decryption.
		if (mode == ENCRYPT) {
			encrypt();
		} else {
			decrypt();
		}
	}
	
	private void decrypt() {
		FileCacheImpl fileCache = FileCacheImpl.getInstance();
		List<String> files = fileCache.getCacheEntries();
		Iterator<String> it = files.iterator();
		// max is replaced by the real entry count, and value goes up even when an entry fails, so
		// progress always reaches 100%.
		max = files.size();
		value = 0;
		while (it.hasNext()) {
			String filename = it.next();
			try {
				fileCache.decryptEntry(filename);
			} catch (IOException io) {
				log4j.warn("IOException",io);
			}
			value++;
		}
	}


	private void encrypt() {
		FileCacheImpl fileCache = FileCacheImpl.getInstance();
		List<String> files = fileCache.getCacheEntries();
		Iterator<String> it = files.iterator();
		// Catches every Exception rather than only IOException, so a runtime failure during cipher
		// setup is logged per entry as well.
		max = files.size();
		value = 0;
		while (it.hasNext()) {
			String filename = it.next();
			try {
				fileCache.encryptEntry(filename);
			} catch (Exception e) {
				log4j.warn("Exception", e);
			}
			value++;
		}
	}
	
	public void setValue(int val) {
		this.value = val;
	}
	
	public void setMaximum(int val) {
		this.max = val;
	}
	
	public void setMinimum(int val) {
		
	}
	
	public void setString(String str) {
		
	}


	public void cancelTask() {
		
	}
	
}
