/*
 * Decides once, at construction, that the target is a snapshot only when both DR settings are
 * true. Later changes to the settings are not picked up.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

public class BackupTargetImpl implements BackupTarget {
	private boolean snapshot;
	
	public BackupTargetImpl(UserSettings userSettings) {
		this.snapshot =
			UserSetting.DR_BACKUP.getBoolean(userSettings) &&
			UserSetting.DR_DISK_BACKUP.getBoolean(userSettings);
	}
	
	@Override
	public boolean isSnapshot() {
		return snapshot;
	}
}
