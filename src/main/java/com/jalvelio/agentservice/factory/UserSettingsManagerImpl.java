package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.core.MutableRunContextProvider;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.settings.AbstractEffectiveSettings;
import com.jalvelio.agentservice.settings.EffectiveSettingOverride;
import com.jalvelio.agentservice.settings.UserSettingsGUIImpl;
import com.jalvelio.agentservice.settings.UserSettingsServiceImpl;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;

/**
 * The process's user settings: the service (and a foreground program before it talks to the service) reads and
 * writes the settings files; a foreground program connected to the service works on the service's settings
 * ("usersettings" over XML-RPC). {@link #reset()} reads them again, into the same object while they stay the files'
 * (the service's parts hold that object).
 */
public class UserSettingsManagerImpl implements UserSettingsManager {

	private final MutableRunContextProvider runContextProvider;

	private UserSettings userSettings;

	public UserSettingsManagerImpl(MutableRunContextProvider runContextProvider) {
		this.runContextProvider = runContextProvider;
	}

	@Override
	public synchronized UserSettings getUserSettings() {
		if (userSettings == null)
			userSettings = load();
		return userSettings;
	}

	private UserSettings load() {
		RunContextI context = runContextProvider.getContext();
		if (context != null && context.isForeground()) {
			UserSettings remote = serviceSettings();
			if (remote != null) {
				UserSettingsGUIImpl settings = new UserSettingsGUIImpl(remote);
				settings.refresh();
				return settings;
			}
		}
		try {
			return new UserSettingsServiceImpl(PropertyStore.getUserPropertyStore(),
					PropertyStore.getProfiledUserPropertyStore());
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the user settings", e);
		}
	}

	/** The service's settings, null while no connection to the service is set up. */
	private static UserSettings serviceSettings() {
		try {
			return BackupCoreFactory.getLocalRpcClientFactory().getInstance(UserSettings.class, "usersettings");
		} catch (IllegalStateException notConnected) {
			return null;
		}
	}

	/** The user settings as they are, nothing overridden. */
	@Override
	public Settings getEffectiveSettings() {
		return new AbstractEffectiveSettings(getUserSettings()) {
			@Override
			protected EffectiveSettingOverride getEffectiveSetting(UserSetting setting) {
				return EffectiveSettingOverride.NoOverride;
			}
		};
	}

	@Override
	public synchronized void reset() {
		UserSettings loaded = load();
		if (userSettings instanceof UserSettingsServiceImpl && loaded instanceof UserSettingsServiceImpl) {
			userSettings.keySet().retainAll(loaded.keySet());
			userSettings.putAll(loaded);
		} else {
			userSettings = loaded;
		}
	}

	@Override
	public void saveUserSettings() throws IOException {
		getUserSettings().save();
	}
}
