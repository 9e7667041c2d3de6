/*
 * Backup type for a manually started backup, never scheduled, which resumes only when settings
 * record a previous backup and allow retrying failures.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

public class ManualBackupType implements BackupType {

    private UserSettings userSettings;

    public ManualBackupType(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public boolean isResumeBackup() {
        // Short-circuiting means BACKUP_LAST_CREATED is read only when it is defined. A stored
        // value of -1 blocks resume just as an undefined one does.
        return UserSetting.BACKUP_LAST_CREATED.isDefined(userSettings) &&
                UserSetting.BACKUP_LAST_CREATED.getLong(userSettings) != -1 &&
                UserSetting.BACKUP_RETRY_FAILED.getBoolean(userSettings);
    }

    public boolean isScheduled() {
        return false;
    }

    public boolean isTransferScheduled() {
        return false;
    }
}
