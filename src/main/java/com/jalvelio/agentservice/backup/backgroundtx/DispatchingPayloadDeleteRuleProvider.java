/*
 * Builds the delete rule for to-backup payloads from user settings, or gives none when minimizing
 * disk usage is off.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;

public class DispatchingPayloadDeleteRuleProvider implements PayloadDeleteRuleProvider
{
	private final Settings settings;

	public DispatchingPayloadDeleteRuleProvider(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public PayloadDeleteRule createToBackupDeleteRule(boolean backupToDisk)
	{
		// A null result means no rule applies. Otherwise the rule takes the cache time and the
		// patch minimum file size from settings, and backupToDisk is passed through unchanged.
		if (!settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) return null;
		else
			return new PayloadDeleteRule(settings.getInt(UserSetting.BACKUP_CACHE_TIME),
					settings.getInt(UserSetting.BACKUP_PATCH_MINFILESIZE), backupToDisk);
	}
}
