/*
 * Sends a password change to the server and then applies it locally. The constructor builds the
 * command from both passwords. onPreComms checks the new password's length, and onCommsOk saves it
 * into the account settings. When the security-level setting reads 2, onCommsOk also runs two
 * cipher passes over the file cache, switching the cache key between them. onCommsError logs the
 * server's error code and shows it as the task message, and the success result reports both
 * passwords.
 */
package com.jalvelio.agentservice.account;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.ChangeAccountPasswordSuccess;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.cache.FileCipherTask;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Change account password task.
 */
@TaskId(31)
@TaskPriority(999)
public class ChangeAccountPasswordTask extends AbstractCommsTask {

	/**
	 * onPreComms stores these codes in errorCode when the new password is shorter than 4 or longer
	 * than 255 characters.
	 */
	public static final int ERROR_PASSWORD_TOO_SHORT = 30;
	public static final int ERROR_PASSWORD_TOO_LONG = 31;

	private static final Logger log = Logger.getLogger(ChangeAccountPasswordTask.class); // logging

	/**
	 * Both passwords are kept after the command is built: onCommsOk saves the new one, and
	 * getTaskResultOnSuccess reports both.
	 */
	private final String newPassword;
	private final String oldPassword;

	/**
	 * Creates a new instance
	 * @param oldPassword The current account password
	 * @param newPassword The new password
	 */
	public ChangeAccountPasswordTask(final String oldPassword, final String newPassword) {
		// createCommand runs before the fields are assigned, so a null password throws
		// ArgumentNullException before any state is set.
		super(createCommand(oldPassword, newPassword));
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
		setTaskMessage($S("A_C_Changing_password"));
		setSubTaskDescription(getTaskMessage());
	}

	/** Builds the password change command sent to the server. */
	private static SimpleLbpCommand createCommand(final String oldPassword, final String newPassword) {

		// The null checks sit in this static helper because a Java constructor can run no
		// statements before its super call.
		if (oldPassword == null) {
			throw new ArgumentNullException("oldPassword");
		}
		if (newPassword == null) {
			throw new ArgumentNullException("newPassword");
		}

		// The old password reaches the request through a PasswordRequestor that returns the
		// captured value on every call.
		PasswordChangeRequest changeRequest = new PasswordChangeRequest(new PasswordRequestor() {
			public String getPassword() {
				return oldPassword;
			}
		}, newPassword);

		// The command is built with code 7 and a null second argument, and its request carries
		// both passwords.
		SimpleLbpCommand cmd = new SimpleLbpCommand(7, null);
		cmd.setRequest(changeRequest);
		return cmd;
	}

	@Override
	protected void onPreComms() throws Exception {
		// Both bounds are inclusive: 4 or 255 characters pass, while 3 gives
		// ERROR_PASSWORD_TOO_SHORT and 256 gives ERROR_PASSWORD_TOO_LONG. newPassword cannot be
		// null here because createCommand rejected null.
		if (newPassword.length() < 4) {
			errorCode = ERROR_PASSWORD_TOO_SHORT;
			setTaskMessage($S("S_W_Minimum_Password_Length_TEMPLATE", Integer.valueOf(4)));
			return;
		}

		if (newPassword.length() > 255) {
			errorCode = ERROR_PASSWORD_TOO_LONG;
			setTaskMessage($S("S_W_Maximum_Password_Length_TEMPLATE", Integer.valueOf(255)));
			return;
		}

	}

	@Override
	protected void onCommsOk(final Object commsResponse) throws Exception {

		// The new password is written to the account settings before any cache work, so it is
		// saved even if a cipher pass later throws.
		CoreFactory cf = Manager.getInstance().getCoreFactory();
		Properties as = cf.getAccountSettings();
		// update the settings
		as.setProperty(AccountSetting.PASSWORD.getPropertyCode(), this.newPassword);
		// save it
		cf.saveAccountSettings(as);

		// if caching is encrypted re-encrypt cache in new password
		UserSettings us = cf.getUserSettings();
		if (UserSetting.SECURITY_LAST_LEVEL.getInt(us) == 2) {

			// Progress reads 0 before the first pass, 1 between the passes and 2 after the second.
			setSubTaskProgressMax(2);
			setSubTaskDescription($S("B_D_Encrypting_cache"));
			setSubTaskProgressValue(0);

			// decrypt the cache using the old key
			FileCipherTask task = new FileCipherTask(0);
			task.doTask();
			
			// set new password and type as current setting
			FileCacheImpl.setEncrypted(false);
			// The key becomes the new password's bytes in the platform default charset, so the
			// pass that follows uses the new key.
			FileCacheImpl.setCacheKey(this.newPassword.getBytes());

			setSubTaskProgressValue(1);

			// encrypt the cache using the new key
			task = new FileCipherTask(1);
			task.doTask();

			// set new password and type as current setting
			FileCacheImpl.setEncrypted(true);
			FileCacheImpl.setCacheKey(this.newPassword.getBytes());

			setSubTaskProgressValue(2);
		}

		// The success message is set whether or not the cache passes ran.
		setTaskMessage($S("A_C_Changed_password"));
		setSubTaskDescription(getTaskMessage());
	}

	@Override
	protected void onCommsError(final ErrorResponse error) throws Exception {
		// An error code of 12, for example, gives "Error 12 setting password". The same text is
		// logged and shown to the user.
		String message = String.format("Error %d setting password", error.getErrorCode());
		log.error(message);

		setTaskMessage(message);
		setSubTaskDescription(getTaskMessage());
	}

	@Override
	protected ChangeAccountPasswordSuccess getTaskResultOnSuccess() {
		ChangeAccountPasswordSuccess result = new ChangeAccountPasswordSuccess();
		result.setOldPassword(this.oldPassword);
		result.setNewPassword(this.newPassword);
		return result;
	}
}
