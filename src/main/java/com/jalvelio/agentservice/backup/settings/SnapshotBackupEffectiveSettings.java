/*
 * Effective settings for snapshot backup, which the provider picks when DR_BACKUP is enabled. Only
 * BACKUP_MINIMIZE_DISKUSAGE gets an override, a fixed false, so snapshot mode does not run as
 * streaming even when the user also turned that flag on. Every other setting gets NoOverride.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.settings.AbstractEffectiveSettings;
import com.jalvelio.agentservice.settings.EffectiveSettingOverride;

public class SnapshotBackupEffectiveSettings extends AbstractEffectiveSettings implements BackupEffectiveSettings {
    public SnapshotBackupEffectiveSettings(UserSettings settings) {
        super(settings);
    }


    @Override
    public String getName() {
        return "Snapshot backup";
    }

    @Override
    public EffectiveSettingOverride getEffectiveSetting(UserSetting setting) {
        switch (setting) {
            // Snapshot backup is not running in streaming mode
            case BACKUP_MINIMIZE_DISKUSAGE:
                return new EffectiveSettingOverride(false);

            default:
                return EffectiveSettingOverride.NoOverride;
        }
    }
}
