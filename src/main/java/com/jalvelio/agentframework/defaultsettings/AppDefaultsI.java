package com.jalvelio.agentframework.defaultsettings;

/** The installation's defaults (defaults.properties): account server, group, wizard options, ... */
public interface AppDefaultsI {

	/** The value, or null when the key is absent or blank. */
	String getString(String key);

	String getString(String key, String defaultValue);

	boolean getBoolean(String key, boolean defaultValue);
}
