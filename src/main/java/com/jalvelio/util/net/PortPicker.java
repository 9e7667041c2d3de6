package com.jalvelio.util.net;

import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the listening port settings usable: a stored port that another program holds (or that another of the
 * settings already uses) is replaced by a free one.
 */
public class PortPicker {
	/** How far above a taken port a free one is looked for before any free port is taken. */
	private static final int SEARCH_RANGE = 100;

	private final String[] propertyKeys;

	/** The outcome for one setting. */
	public static class PickResult {
		public final String propertyKey;
		public final int propertyValue;
		/** true when the port was changed */
		public final boolean isNewValue;

		PickResult(String propertyKey, int propertyValue, boolean isNewValue) {
			this.propertyKey = propertyKey;
			this.propertyValue = propertyValue;
			this.isNewValue = isNewValue;
		}
	}

	/**
	 * @param propertyKeys the port settings, e.g. "service.port"
	 */
	public PortPicker(String[] propertyKeys) {
		this.propertyKeys = propertyKeys.clone();
	}

	/**
	 * Checks the ports stored in the store and writes the new ones into it.
	 */
	public Iterable<PickResult> updatePropertiesFile(PropertyStore store) throws IOException {
		List<PickResult> results = pick(store.getPropertiesOrDefaults(), store.getProperties());
		Properties props = null;
		for (PickResult r : results) {
			if (r.isNewValue) {
				if (props == null) {
					props = store.getProperties();
				}
				props.setProperty(r.propertyKey, Integer.toString(r.propertyValue));
			}
		}
		if (props != null) {
			store.setProperties(props);
		}
		return results;
	}

	/**
	 * A port that the user settings hold is kept even when it is taken (the service that holds it is running: the
	 * start's single-instance check then stops); a default or missing port is replaced by a free one when taken.
	 */
	List<PickResult> pick(Properties current, Properties own) throws IOException {
		List<PickResult> results = new ArrayList<PickResult>();
		Set<Integer> used = new HashSet<Integer>();
		for (String key : propertyKeys) {
			int stored = parsePort(current.getProperty(key));
			int port = stored;
			boolean kept = port > 0 && !used.contains(port) && own.getProperty(key) != null;
			if (!kept && (port <= 0 || used.contains(port) || !isFree(port))) {
				port = findFree(stored, used);
			}
			used.add(port);
			results.add(new PickResult(key, port, port != stored));
		}
		return results;
	}

	private static int parsePort(String value) {
		try {
			int p = value == null ? 0 : Integer.parseInt(value.trim());
			return p > 0 && p < 65536 ? p : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int findFree(int from, Set<Integer> used) throws IOException {
		if (from > 0) {
			for (int p = from + 1; p < Math.min(from + SEARCH_RANGE, 65536); p++) {
				if (!used.contains(p) && isFree(p)) {
					return p;
				}
			}
		}
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static boolean isFree(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
