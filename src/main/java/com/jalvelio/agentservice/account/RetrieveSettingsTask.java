package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentservice.spcomms.backup.UserSettingsRequest;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;

/**
 * Fetches the account's settings from the storage platform (command 10): the profiled settings, selections and
 * lock-down are applied and saved by the connection, then the user settings are re-read.
 */
@TaskId(33)
@TaskPriority(999)
public class RetrieveSettingsTask extends AbstractCommsTask {

	private final UserSettingsManager userSettingsManager;

	/**
	 * @param password the account password to log in with
	 */
	public RetrieveSettingsTask(final String password, UserSettingsManager userSettingsManager) {
		super(createCommand(password));
		this.userSettingsManager = userSettingsManager;
		setTaskMessage("Retrieving account settings");
	}

	private static SimpleLbpCommand createCommand(final String password) {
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
		userSettingsManager.reset();
		setTaskMessage("Account settings retrieved");
	}
}
