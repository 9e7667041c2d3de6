/*
 * Effective settings for plain backup, which the provider picks when neither snapshot nor
 * streaming mode is enabled. It returns NoOverride for every setting, so all values are left to
 * the base class.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.settings.AbstractEffectiveSettings;
import com.jalvelio.agentservice.settings.EffectiveSettingOverride;

public class NormalBackupEffectiveSettings extends AbstractEffectiveSettings implements BackupEffectiveSettings {
    public NormalBackupEffectiveSettings(UserSettings settings) {
        super(settings);
    }

    @Override
    public String getName() {
        return "Normal backup";
    }

    @Override
    protected EffectiveSettingOverride getEffectiveSetting(UserSetting setting) {
        return EffectiveSettingOverride.NoOverride;
    }
}
