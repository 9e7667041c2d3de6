/*
 * Checks the caller's password against the account password in the account settings. The file
 * cache is encrypted or decrypted only when the level moves into or out of 2. The new level is
 * then written to the user settings and saved. Failures set errorCode and the task message instead
 * of throwing: 1 means a wrong password and 2 means a failed save.
 */
package com.jalvelio.agentservice.accessctrl;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.cache.FileCipherTask;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Changes the access control level (SECURITY_LAST_LEVEL, 0 to 2) after checking the account password; level 2 keeps
 * the file cache encrypted with the password, so the cache is encrypted or decrypted when entering or leaving it.
 */
@TaskId(30)
public class ChangeAccessControlLevelTask extends AbstractServiceTask {

	public static final int ERROR_WRONG_PASSWORD = 1;
	public static final int ERROR_SAVE_FAILED = 2;

	private static final Logger log = Logger.getLogger(ChangeAccessControlLevelTask.class);

	private final String password;
	private final int newLevel;

	public ChangeAccessControlLevelTask(String password, int newLevel) {
		super(5);
		this.password = password;
		this.newLevel = newLevel;
		setTaskMessage("Changing the access control level");
	}

	@Override
	public void doTask() {
		String accountPassword = BackupCoreFactory.getAccountSettings()
				.getProperty(AccountSetting.PASSWORD.getPropertyCode());
		// A missing account password counts as wrong, so with none stored no level change goes
		// through. The comparison is exact and case-sensitive.
		if (accountPassword == null || !accountPassword.equals(password)) {
			errorCode = ERROR_WRONG_PASSWORD;
			setTaskMessage("The account password is not correct");
			return;
		}
		UserSettings settings = BackupCoreFactory.getUserSettings();
		int currentLevel = UserSetting.SECURITY_LAST_LEVEL.getInt(settings);
		// Moves between 0 and 1 skip both branches, 1 to 2 encrypts, 2 to 0 decrypts, and 2 to 2
		// does nothing, so an encrypted cache is not encrypted again.
		if (newLevel == 2 && currentLevel != 2) {
			setSubTaskDescription("Encrypting the cache");
			// The key comes from the checked password and is set before the cipher task runs. The
			// encrypted flag changes only after doTask returns on this thread.
			FileCacheImpl.setCacheKey(password.getBytes());
			new FileCipherTask(FileCipherTask.ENCRYPT).doTask();
			FileCacheImpl.setEncrypted(true);
		} else if (newLevel != 2 && currentLevel == 2) {
			setSubTaskDescription("Decrypting the cache");
			FileCacheImpl.setCacheKey(password.getBytes());
			new FileCipherTask(FileCipherTask.DECRYPT).doTask();
			FileCacheImpl.setEncrypted(false);
		}
		// The level changes in memory even when the save below fails, so the running process uses
		// newLevel while the saved file may keep the old one.
		UserSetting.SECURITY_LAST_LEVEL.setValue(settings, newLevel);
		try {
			BackupCoreFactory.saveUserSettings();
			setTaskMessage("Access control level changed to " + newLevel);
		} catch (IOException e) {
			log.error("Could not save the access control level", e);
			errorCode = ERROR_SAVE_FAILED;
			setTaskMessage("Could not save the access control level");
		}
	}
}
