/*
 * Picks which effective-settings variant governs a backup run from the stored user settings, and
 * logs the mode it picked. Each call builds a new object over the same UserSettings.
 */
package com.jalvelio.agentservice.backup.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import org.apache.log4j.Logger;

public class BackupSettingsProvider {

    private static final Logger log = Logger.getLogger(BackupSettingsProvider.class);

    public BackupEffectiveSettings getSettings(UserSettings settings) {
        // Order matters: if DR_BACKUP and BACKUP_MINIMIZE_DISKUSAGE are both true, snapshot mode
        // wins, and the snapshot variant gives BACKUP_MINIMIZE_DISKUSAGE an override of false.
        // With neither flag set, normal mode is used.
        if (UserSetting.DR_BACKUP.getBoolean(settings)) {
            log.info("Snapshot backup enabled.");
            return new SnapshotBackupEffectiveSettings(settings);

        } else if (UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings)) {
            log.info("Streaming backup enabled.");
            return new StreamingBackupEffectiveSettings(settings);

        } else {
            log.info("Normal backup enabled.");
            return new NormalBackupEffectiveSettings(settings);
        }
    }
}
