package com.jalvelio.agentframework.settings;

import java.io.IOException;
import java.util.Map;

/**
 * The user's settings: a map of setting keys to values, with typed access, profiled (centrally managed) settings
 * and persistence to the user settings file.
 */
public interface UserSettings extends Map<String, Object> {

	void assignProfiledSettings(String profiledSettings);

	void assignProfiledSettings(Map<String, Object> profiledSettings);

	UserSettings cloneSettings(Map<String, Object> profiledSettings);

	<T> T get(UserSetting setting, Class<T> resultType);

	/** The value of the key as the type, its setting's default when not set. */
	<T> T get(String key, Class<T> resultType);

	boolean getBoolean(String key, boolean defaultValue);

	int getInt(String key, int defaultValue);

	long getLong(String key, long defaultValue);

	UserSetting getOption(String key);

	String getString(String key);

	String getString(String key, String defaultValue);

	boolean isProfiled(String key);

	boolean isProfilingUsed();

	/** Reads "key=value" lines into these settings; returns the number of values read. */
	int parse(String text);

	void refresh();

	void save() throws IOException;

	<T> void set(UserSetting setting, T value);

	void setBoolean(String key, boolean value);

	void setInt(String key, int value);

	void setProfilingUsed(boolean profilingUsed);

	void setString(String key, String value);

	/** The settings as "key=value" lines, as {@link #parse(String)} reads them (served over XML-RPC). */
	String toString();
}
