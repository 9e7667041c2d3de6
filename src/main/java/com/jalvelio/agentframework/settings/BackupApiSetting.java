package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.core.Manager;

/** How the backup API setting (Windows backup semantics) shows beside the version in logs and the about box. */
public final class BackupApiSetting {

	private BackupApiSetting() {
	}

	/** "-BA" (brief) or "-BackupAPI" when the backup API is enabled, else empty. */
	public static String getAsStr(boolean brief) {
		if (!UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(Manager.getInstance().getCoreFactory().getUserSettings()))
			return "";
		return brief ? "-BA" : "-BackupAPI";
	}
}
