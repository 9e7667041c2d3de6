/*
 * Sends an encryption-key change to the server and stores the new key in the account settings once
 * the server accepts it. The constructor validates both keys and builds the command. onPreComms
 * rejects keys of the wrong length by throwing, and the success result reports the old and new
 * keys.
 */
package com.jalvelio.agentservice.account;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.ChangeEncryptionKeySuccess;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.Properties;

/**
 * Change encryption key task.
 */
@TaskId(32)
@TaskPriority(999)
public class ChangeEncryptionKeyTask extends AbstractCommsTask {

	/**
	 * These fields are set only after createCommand has rejected null, so later methods can call
	 * length() on them.
	 */
	private final String oldEncryptionKey;
	private final String newEncryptionKey;

	/**
	 * Creates a new instance
	 * @param oldEncryptionKey The current encryption key
	 * @param newEncryptionKey The new encryption key
	 */
	public ChangeEncryptionKeyTask(final String oldEncryptionKey, final String newEncryptionKey) {
		// createCommand runs first, so a null key throws before either field is assigned.
		super(createCommand(oldEncryptionKey, newEncryptionKey));

		this.oldEncryptionKey = oldEncryptionKey;
		this.newEncryptionKey = newEncryptionKey;

		setTaskMessage($S("A_C_Changing_key"));
		setSubTaskDescription(getTaskMessage());
	}

	/**
	 * {@inheritDoc}
	 */
	protected void onPreComms() throws Exception {

		// The bounds are inclusive (8 to 55 characters): a 7-character key throws the too-short
		// message and a 56-character key the too-long one. Unlike the password task, failures here
		// throw rather than set an error code.
		if (newEncryptionKey.length() < 8) {
			throw new IllegalArgumentException($S("ENCRYPTION_KEY_IS_TOO_SHORT"));
		}
		if (newEncryptionKey.length() > 55) {
			throw new IllegalArgumentException($S("ENCRYPTION_KEY_IS_TOO_LONG"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void onCommsOk(final Object commsResponse) throws Exception {

		// Only the KEY account setting changes. The file cache is not touched here.
		CoreFactory cf = Manager.getInstance().getCoreFactory();
		Properties as = cf.getAccountSettings();
		as.setProperty(AccountSetting.KEY.getPropertyCode(), this.newEncryptionKey);
		cf.saveAccountSettings(as);

		setTaskMessage($S("A_C_Changed_key"));
		setSubTaskDescription(getTaskMessage());
	}

	@Override
	protected ChangeEncryptionKeySuccess getTaskResultOnSuccess() {
		ChangeEncryptionKeySuccess result = new ChangeEncryptionKeySuccess();
		result.setOldEncryptionKey(this.oldEncryptionKey);
		result.setNewEncryptionKey(this.newEncryptionKey);
		return result;
	}

	/**
	 * Builds the key change command sent to the server.
	 */
	private static SimpleLbpCommand createCommand(
			final String oldEncryptionKey, final String newEncryptionKey) {

		// The null checks sit in this static helper because no statement can precede the super
		// call in the constructor.
		if (oldEncryptionKey == null) {
			throw new ArgumentNullException("oldEncryptionKey");
		}
		if (newEncryptionKey == null) {
			throw new ArgumentNullException("newEncryptionKey");
		}

		// The request carries the old and new keys, with null as its third argument.
		KeyChangeRequest keyChangeRequest = new KeyChangeRequest(
				oldEncryptionKey,
				newEncryptionKey,
				null);

		SimpleLbpCommand cmd = new SimpleLbpCommand(9, null);
		cmd.setRequest(keyChangeRequest);
		return cmd;
	}
}
