/*
 * Maps the backup type id to a BackupType and builds a new instance on every call.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupTypeId;
import com.jalvelio.agentframework.settings.UserSettings;

public class BackupTypeProviderImpl implements BackupTypeProvider {
	private final UserSettings userSettings;
	private final BackupTypeId typeId;
	
	public BackupTypeProviderImpl(UserSettings userSettings, BackupTypeId typeId) {
		this.userSettings = userSettings;
		this.typeId = typeId;
	}
	
	@Override
	public BackupType getBackupType() {
		BackupType backupType;
		// A null typeId makes the enum switch throw NullPointerException before the default branch
		// is reached.
		switch(typeId) {
			case MANUAL_BACKUP:
				backupType = new ManualBackupType(userSettings);
				break;
			
			case SCHEDULED_BACKUP:
				// Scheduled and day backups share one class and differ only in this flag. Manual
				// backups get the user settings instead.
				backupType = new ScheduledBackupType(true); //transfer needed in given time frame
				break;
			
			case DAY_BACKUP:
				backupType = new ScheduledBackupType(false);
				break;
				
			default :
				throw new IllegalArgumentException("unknown backup command: " + typeId);
		}
		return backupType;
	}
}
