package com.jalvelio.util.setting;

import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The user's properties, over which overruling (profiled) properties take precedence while enabled, except for the
 * keys that cannot be overruled. Writes change the user's properties only.
 */
public class SupersedableProperties extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SupersedableProperties.class);

	private Map<String, Object> overruling;
	private final Set<String> notOverrulable;
	private boolean enabled = true;

	public SupersedableProperties(Map<String, Object> overruling, Set<String> notOverrulable) {
		this.overruling = overruling;
		this.notOverrulable = notOverrulable;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void setOverrulingProperties(Map<String, Object> overruling) {
		this.overruling = overruling;
	}

	/** Whether an overruling property stands in for the key. */
	public synchronized boolean isOverrided(String key) {
		return enabled && overruling != null && overruling.containsKey(key) && !notOverrulable.contains(key);
	}

	@Override
	public Object get(Object key) {
		return key instanceof String && isOverrided((String) key) ? overruling.get(key) : super.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key) || (key instanceof String && isOverrided((String) key));
	}

	/** Stores the user's properties (not the overruling ones). */
	public void store(PropertyStore store) throws IOException {
		store(this, store);
	}

	/** Loads the store's properties into the map; an unreadable store leaves it as it is. */
	public static void load(Map<String, Object> into, PropertyStore store) {
		try {
			into.putAll(store.getPropertiesAsMap());
		} catch (IOException | PropertyStoreLoadException e) {
			log.error("Could not load properties from " + store, e);
		}
	}

	/** Replaces the store's content with the map's values as text. */
	public static void store(Map<String, Object> values, PropertyStore store) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				properties.setProperty(e.getKey(), Cast.format(e.getValue()));
			}
		}
		store.setProperties(properties);
	}
}
