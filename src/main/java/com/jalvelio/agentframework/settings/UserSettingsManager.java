package com.jalvelio.agentframework.settings;

import java.io.IOException;

/** Owns the process's user settings and the settings in effect for the running job. */
public interface UserSettingsManager {

	UserSettings getUserSettings();

	Settings getEffectiveSettings();

	void reset();

	void saveUserSettings() throws IOException;
}
