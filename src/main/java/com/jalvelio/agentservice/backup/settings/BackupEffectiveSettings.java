/*
 * Settings view for one backup mode, adding a human-readable name for that mode.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.Settings;

public interface BackupEffectiveSettings extends Settings {

    String getName();

}
