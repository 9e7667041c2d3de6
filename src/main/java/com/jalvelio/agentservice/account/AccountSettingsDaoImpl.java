package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.account.AccountSettingsDao;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

/** Saves the process's account settings (those of BackupCoreFactory.getAccountSettings()) to the connection file. */
public class AccountSettingsDaoImpl implements AccountSettingsDao {

	@Override
	public void save() {
		BackupCoreFactory.saveAccountSettings();
	}
}
