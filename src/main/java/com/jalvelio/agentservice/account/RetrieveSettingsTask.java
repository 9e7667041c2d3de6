/*
 * The constructor builds command 10 with a UserSettingsRequest and a requestor that answers the
 * given password, and AbstractCommsTask carries it out. onCommsOk takes the response, updates the
 * user settings, and fills result, which getTaskResultOnSuccess returns. The server, group and
 * account in the result come from the stored defaults and account settings, not from the response.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.KeyValuePair;
import com.jalvelio.agentframework.tasks.dto.Profile;
import com.jalvelio.agentframework.tasks.dto.RetrieveSettingsSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.AsLoginResponse;
import com.jalvelio.agentservice.spcomms.backup.UserSettingsRequest;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.setting.PropertyStore;

import java.util.Map;
import java.util.Properties;

/**
 * Fetches the account's settings from the storage platform (command 10): the profiled settings, selections and
 * lock-down are applied and saved by the connection, then the user settings are re-read and take the account's
 * limits. The result gives the account, its limit and the profiled settings.
 */
@TaskId(33)
@TaskPriority(999)
public class RetrieveSettingsTask extends AbstractCommsTask {

	private final UserSettingsManager userSettingsManager;
	/**
	 * Created once per task and filled in place. The profile stays unset unless the response is an
	 * AsLoginResponse.
	 */
	private final RetrieveSettingsSuccess result = new RetrieveSettingsSuccess();

	/**
	 * @param password the account password to log in with
	 */
	public RetrieveSettingsTask(final String password, UserSettingsManager userSettingsManager) {
		super(createCommand(password));
		this.userSettingsManager = userSettingsManager;
		setTaskMessage("Retrieving account settings");
	}

	private static SimpleLbpCommand createCommand(final String password) {
		// The requestor captures the password, so the command logs in with the value passed at
		// construction.
		SimpleLbpCommand command = new SimpleLbpCommand(10, new PasswordRequestor() {
			public String getPassword() {
				return password;
			}
		});
		command.setRequest(new UserSettingsRequest(-1));
		return command;
	}

	@Override
	protected void onCommsOk(Object commsResponse) throws Exception {
		// The reset comes before reading, so the limits below are written to the re-read settings
		// and the save stores those.
		userSettingsManager.reset();
		UserSettings userSettings = userSettingsManager.getUserSettings();
		Properties info = getCommsRequest().getUserInfoProperties();
		// The limits are written and saved only when the response has a Limit. HardLimit is copied
		// as given, even if it is absent, and with no Limit nothing is saved here.
		if (info.getProperty("Limit") != null) {
			UserSetting.BACKUP_ACCOUNT_LIMIT.setValue(userSettings, info.getProperty("Limit"));
			UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.setValue(userSettings, info.getProperty("HardLimit"));
			userSettingsManager.saveUserSettings();
		}
		Properties defaults = PropertyStore.getDefaultsPropertyStore().getProperties();
		// Only the host before the first colon is kept, so "host:443" gives "host". A missing
		// setting gives an empty name.
		result.setAccountServerName(defaults.getProperty("SSL_SERVER", "").split(":")[0]);
		result.setGroupName(defaults.getProperty("GROUP_NAME", ""));
		result.setAccountName(BackupCoreFactory.getAccountSettings().getProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode(), ""));
		// The limit is taken as megabytes and turned into bytes in long arithmetic, so 5 becomes 5
		// × 1024 × 1024 = 5242880.
		result.setAccountLimit(UserSetting.BACKUP_ACCOUNT_LIMIT.getLong(userSettings) * 1024 * 1024);
		if (commsResponse instanceof AsLoginResponse) {
			result.setProfile(new Profile());
			for (Map.Entry<String, Object> setting : ((AsLoginResponse) commsResponse).getProfiledSettings().entrySet()) {
				KeyValuePair pair = new KeyValuePair();
				pair.setKey(setting.getKey());
				// String.valueOf turns a null profiled value into the text "null".
				pair.setValue(String.valueOf(setting.getValue()));
				result.getProfile().getSettings().add(pair);
			}
		}
		setTaskMessage("Account settings retrieved");
	}

	@Override
	protected TaskSuccessResult getTaskResultOnSuccess() {
		return result;
	}
}
