/*
 * Effective settings for streaming backup, which the provider picks when BACKUP_MINIMIZE_DISKUSAGE
 * is on and DR_BACKUP is off. Three settings get fixed overrides: finish compression true,
 * segmented backup false, and patching thread count 1. All other settings get NoOverride and are
 * left to the base class.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.settings.AbstractEffectiveSettings;
import com.jalvelio.agentservice.settings.EffectiveSettingOverride;

public class StreamingBackupEffectiveSettings extends AbstractEffectiveSettings implements BackupEffectiveSettings {
    public StreamingBackupEffectiveSettings(UserSettings settings) {
        super(settings);
    }

    @Override
    public String getName() {
        return "Streaming backup";
    }

    @Override
    public EffectiveSettingOverride getEffectiveSetting(UserSetting setting) {
        switch (setting) {

            // Finish compression must be enabled
            case BACKUP_FINISH_COMPRESSION:
                return new EffectiveSettingOverride(true);

            // Streaming backup is not segmented
            case BACKUP_SEGMENTED_BACKUP:
                return new EffectiveSettingOverride(false);

            // Patching thread count must be 1
            case PATCHING_THREAD_COUNT:
                // This override carries an integer, unlike the two boolean overrides above it.
                return new EffectiveSettingOverride(1);

            default:
                return EffectiveSettingOverride.NoOverride;
        }
    }
}
