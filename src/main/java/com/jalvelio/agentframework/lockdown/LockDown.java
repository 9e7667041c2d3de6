package com.jalvelio.agentframework.lockdown;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The administrator's lock-down of parts of the agent, read from the lock-down properties (system2.properties) and
 * the profiled lock-down properties (p_system2.properties). A part (option, advsched, cancelbackup, connection, cache,
 * file, filter, folder, password, scheduler, security, setup) is locked when either file sets its key to true.
 */
public class LockDown {

	private static final Logger log4j = Logger.getLogger(LockDown.class);

	/** The key under which the lock-down file carries the hash of its other entries. */
	static final String HASH_KEY = "hash";

	private static long lastModified = -1;

	private LockDown() {
	}

	public static boolean isLocked(String part) {
		return isTrue(load(PropertyStore.getLockDownPropertyStore()), part)
				|| isTrue(load(PropertyStore.getProfiledLockDownPropertyStore()), part);
	}

	/**
	 * Whether the lock-down file was edited by hand: it carries a hash that does not match its entries.
	 */
	public static boolean isTampered() {
		Properties p = load(PropertyStore.getLockDownPropertyStore());
		String hash = p.getProperty(HASH_KEY);
		return hash != null && !hash.equalsIgnoreCase(hashOf(p));
	}

	/**
	 * Whether the lock-down file changed since the last call.
	 */
	public static synchronized boolean checkChange() {
		File f = Files.getFile(AppFile.LOCKDOWN_FILE);
		long modified = f.exists() ? f.lastModified() : 0;
		boolean changed = lastModified != -1 && modified != lastModified;
		lastModified = modified;
		return changed;
	}

	static String hashOf(Properties p) {
		Properties entries = new Properties();
		entries.putAll(p);
		entries.remove(HASH_KEY);
		StringBuilder text = new StringBuilder();
		for (String key : new java.util.TreeSet<String>(entries.stringPropertyNames())) {
			text.append(key).append('=').append(entries.getProperty(key)).append('\n');
		}
		return org.apache.commons.codec.digest.DigestUtils.sha256Hex(text.toString());
	}

	private static boolean isTrue(Properties p, String part) {
		String value = p.getProperty(part);
		return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1") || value.trim().equalsIgnoreCase("yes"));
	}

	private static Properties load(PropertyStore store) {
		try {
			Properties p = store.getProperties();
			return p == null ? new Properties() : p;
		} catch (Exception e) {
			log4j.debug("Could not read lock-down properties", e);
			return new Properties();
		}
	}
}
