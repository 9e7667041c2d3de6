/*
 * Reads typed values from a Properties object, falling back to the caller's default for absent or
 * blank values.
 */
package com.jalvelio.util.setting;

import com.jalvelio.util.type.Cast;

import java.util.Properties;

/** Typed reads of properties with defaults for missing or unreadable values. */
public class PropertiesWrapper {

	private final Properties properties;

	public PropertiesWrapper(Properties properties) {
		this.properties = properties;
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		String value = properties.getProperty(key);
		try {
			// The value is trimmed before parsing, so " 42 " gives 42, while "4.2" or "abc" gives
			// the default.
			return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// Blank counts as absent; any other text goes to Cast.toBoolean untrimmed.
		return value == null || value.trim().isEmpty() ? defaultValue : Cast.toBoolean(value);
	}
}
