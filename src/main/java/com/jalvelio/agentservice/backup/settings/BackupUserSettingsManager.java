/*
 * Wraps another UserSettingsManager and passes user-settings reads, saves and resets straight
 * through to it. It also builds the backup effective settings on first request, using
 * BackupSettingsProvider, and caches them. reset clears that cache, so the next
 * getEffectiveSettings call picks the mode again from the reset user settings.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;

import java.io.IOException;

public class BackupUserSettingsManager implements UserSettingsManager {

    private final UserSettingsManager userSettingsManager;
    private final BackupSettingsProvider effectiveSettingsProvider;
    /**
     * Null until first requested and again after reset. Holds whichever mode variant the provider
     * chose at build time.
     */
    private BackupEffectiveSettings effectiveSettings;

    public BackupUserSettingsManager(UserSettingsManager userSettingsManager, BackupSettingsProvider backupSettingsProvider) {
        this.userSettingsManager = userSettingsManager;
        this.effectiveSettingsProvider = backupSettingsProvider;
    }

    @Override
    public UserSettings getUserSettings() {
        return userSettingsManager.getUserSettings();
    }

    @Override
    public BackupEffectiveSettings getEffectiveSettings() {
        // Built lazily, so the mode is fixed by the user settings as they are at the first call,
        // not as they were at construction.
        if(effectiveSettings == null) {
            effectiveSettings = effectiveSettingsProvider.getSettings(getUserSettings());
        }

        return effectiveSettings;
    }

    @Override
    public void saveUserSettings() throws IOException {
        // Saving keeps the cached effective settings. A changed mode flag therefore takes effect
        // only after reset.
        userSettingsManager.saveUserSettings();
    }

    @Override
    public void reset() {
        userSettingsManager.reset();
        // Without this, the mode chosen from the settings before the reset would survive it.
        effectiveSettings = null;
    }
}
