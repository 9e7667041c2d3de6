package com.jalvelio.agentservice.backup;

import java.util.Properties;

public interface BackupProcessProfileManager {
	/**
	 * Profile feature settings in backup process pre backup check.
	 */
	void applyProfile(Properties userInfoProps);
}
