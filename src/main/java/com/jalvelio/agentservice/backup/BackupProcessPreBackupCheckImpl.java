/*
 * Asks the server for the user's settings before a backup. On success it stores the account soft
 * and hard limits and the slave name server in the user settings, applies the profile, clears the
 * state error and marks the pre-backup check as done. check repeats performCheck with a fixed
 * delay while the result is Retry, up to BACKUP_MAX_RETRY attempts. Every attempt updates the
 * daily message and the bypass flag in the shared state.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.spcomms.backup.BackupSpFacade;
import com.jalvelio.agentservice.spcomms.backup.UserSettingsResult;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BackupProcessPreBackupCheckImpl implements BackupProcessPreBackupCheck {

	private static final Logger log = Logger.getLogger(BackupProcessPreBackupCheckImpl.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;

	private final UserSettings userSettings;
	private final BackupProcessState state;
	private final BackupSpFacade spFacade;

	private final BackupProcessProfileManager profileManager;

	public BackupProcessPreBackupCheckImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, UserSettings userSettings, BackupProcessState state, BackupSpFacade spFacade, BackupProcessProfileManager profileManager) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
		this.state = state;
		this.spFacade = spFacade;
		this.profileManager = profileManager;
	}

	/**
	 * Returns true only on Success. UPGRADE returns false without logging the failure line, while
	 * other failures log it. An interrupt during the wait propagates as InterruptedException.
	 */
	@Override
	public boolean check() throws InterruptedException {
		log.debug("check: start");
		boolean result = false;
		int retry = 1;
		int delay = UserSetting.CONNECTION_RETRIES_DELAY.getInt(userSettings); // in milliseconds
		String msg = MessageFormat.format(logMessages.getString("B_P_RESUMING_TEMPLATE"), delay / 1000);
		for (;;) {
			PerformCheckResult checkResult = performCheck();
			if (checkResult.equals(PerformCheckResult.Success)) {
				result = true;
				break;
			} else if (Thread.currentThread().isInterrupted() || !checkResult.equals(PerformCheckResult.Retry) || retry >= UserSetting.BACKUP_MAX_RETRY.getInt(userSettings)) {
				if (checkResult.equals(PerformCheckResult.UPGRADE)) {
					return false;
				} else {
					logger.prlogErr(logMessages.getString("B_P_Prebackup_check_failed"));
					break; // fail
				}
			}
			// The delay in seconds is formatted once before the loop, and the same text is logged
			// before each wait.
			logger.prlog(msg);
			logger.logError(msg);
			Thread.sleep(delay);
			++retry;
		}
		return result;
	}

	private enum PerformCheckResult {
		Success, // the pre-back up check is successfully executed
		Retry, // the check failed but may succeed when retried
		Exit, // the check failed and is not retried
		UPGRADE
	}

	private PerformCheckResult performCheck() throws InterruptedException {
		UserSettingsResult result = spFacade.getSettings();
		Properties userInfoProps = result.getUserInfoProperties();

		BackupProcessUtils.retrieveDailyMessage(state, userInfoProps);
		state.setBypassConnection(result.isBypassConnection());
		
		// A nonzero error is tolerated only when the connection is bypassed and the code is -1;
		// that case continues as a success.
		if (result.getErrorCode() != 0 && (!state.isBypassConnection() || result.getErrorCode() != -1)) {
			// This branch returns before the error is stored, so the shared error code is not
			// updated for response code 40.
			if (result.getResponseCode() == 40) {
				String message = logMessages.getString("DATA_GENERATION_MISS_MATCH");
				log.info(message);
				logger.logError(message);
				logger.prlogErr(message);
				return PerformCheckResult.UPGRADE;
			}
			state.setError(result.getErrorCode());
			// Error codes of -6 or below, and -5 unless the response code is 26 or 36, end the
			// check without retrying.
			if (state.getError() <= -6 || (state.getError() == -5 && result.getResponseCode() != 26 && result.getResponseCode() != 36)) {
				return PerformCheckResult.Exit;
			}
			return PerformCheckResult.Retry;
		}
		String accountLimitStr = userInfoProps.getProperty("Limit");
		String accountHardLimitStr = userInfoProps.getProperty("HardLimit");

		// Values are copied as received and may be null if the property is absent.
		UserSetting.BACKUP_ACCOUNT_LIMIT.setValue(userSettings, accountLimitStr);
		UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.setValue(userSettings, accountHardLimitStr);

		String slaveNS = userInfoProps.getProperty("SlaveNameServerIP", null);
		// A missing or blank slave name server removes any previously stored one, so an old value
		// is not kept.
		if (slaveNS != null && slaveNS.trim().length() > 0) {
			UserSetting.CONNECTION_SLAVE_NS.setValue(userSettings, slaveNS);		
		} else if (UserSetting.CONNECTION_SLAVE_NS.isDefined(userSettings)) {
			userSettings.remove(UserSetting.CONNECTION_SLAVE_NS.getKey());
		}
		log.debug("check: done");
		log.debug("Applying profiled settings.");
		profileManager.applyProfile(userInfoProps);
		// Clears any error left by an earlier failed attempt or by a tolerated -1 under bypass.
		state.setError(0);
		state.setPreBackupCheckDone(true);
		return PerformCheckResult.Success;
	}
}
