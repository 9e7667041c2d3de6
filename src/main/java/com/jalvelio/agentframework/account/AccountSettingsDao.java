package com.jalvelio.agentframework.account;

/**
 * Stores the account settings.
 */
public interface AccountSettingsDao {
	void save();
}
