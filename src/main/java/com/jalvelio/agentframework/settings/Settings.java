package com.jalvelio.agentframework.settings;

/** Read access to the settings in effect. */
public interface Settings {

	Object getSetting(UserSetting setting);

	boolean getBoolean(UserSetting setting);

	int getInt(UserSetting setting);

	long getLong(UserSetting setting);
}
