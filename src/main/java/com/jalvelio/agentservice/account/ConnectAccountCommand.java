/*
 * Builds the server command that either reconnects to an existing account (code 1) or creates a
 * new one (code 2). Each additional-info pair becomes a prefixed client property, and connection
 * properties built from the account details are attached. The account password reaches the request
 * through a requestor. A reconnect uses a plain request reporting group 2, while a new account
 * uses a CreateAccountRequest.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.Properties;

/**
 * An LbpCommand that connects to an account, either reconnecting to an existing one
 * or creating a new one on the server.
 */
class ConnectAccountCommand extends SimpleLbpCommand {

	private final Properties connectionProperties;

	/**
	 * The reconnect flag picks both the command code and the request type.
	 */
	public ConnectAccountCommand(final AccountDetails input, final boolean reconnect) {
		super(reconnect ? 1 : 2,
				null);

		// The input check comes after super because the super arguments do not depend on input.
		if (input == null) {
			throw new ArgumentNullException("input");
		}

		Iterable<NameValuePair<String, String>> additionalInfo = input.getAdditionalInfo();
		if (additionalInfo != null) {
			for (NameValuePair<String, String> nvp : additionalInfo) {
				// A pair named "region" with value "eu", for example, becomes the client property
				// "CUSTOM.region" = "eu".
				addClientProperty("CUSTOM." + nvp.getName(), nvp.getValue());
			}
		}

		// The field keeps the same object passed to setConnectionProperties, and
		// getConnectionProperties returns it.
		connectionProperties = buildConnectionProperties(input);

		setConnectionProperties(connectionProperties);

		// The password is captured in a final local so the anonymous requestor can return it, and
		// it may be null.
		final String password = input.getAccountPassword();
		PasswordRequestor pr = new PasswordRequestor() {
			public String getPassword() {
				return password;
			}
		};
		if (reconnect) {
			LbpRequest request = new LbpRequest(pr) {
				public int getRequestGroupID() {
					return 2;
				}
			};
			setRequest(request);
		}
		else {
			// used only when creating a new account on server
			setRequest(new CreateAccountRequest(pr));
		}
	}

	/**
	 * This returns the field itself, so changes made by a caller also reach the properties
	 * attached to the command.
	 */
	public Properties getConnectionProperties() {
		return this.connectionProperties;
	}

	/**
	 * Builds the connection properties from the given account details.
	 * @return Properties object representing the account settings
	 */
	private static Properties buildConnectionProperties(final AccountDetails input) {

		// SSL_SERVER is always set as name:port. A server name with port 443 gives "name:443", and
		// a null name gives "null:443".
		Properties connectionProperties = new Properties();

		// SSL settings
		connectionProperties.setProperty("SSL_SERVER",
				input.getAccountServerName() + ":" + input.getAccountServerPort());

		// handle dialup settings if necessary
		DialupSettingsDao dialUpSettings = input.getDialUpSettings();

		// Exactly one of LAN and DIAL is "on" and the other is empty. Properties.put throws
		// NullPointerException if any dial-up getter returns null.
		if (dialUpSettings != null) {
			connectionProperties.put(AccountSetting.LAN.getPropertyCode(), "");
			connectionProperties.put(AccountSetting.DIAL.getPropertyCode(), "on");
			connectionProperties.put(AccountSetting.USE_DIALUP.getPropertyCode(),
					dialUpSettings.getConnection());
			connectionProperties.put(AccountSetting.DIALUP_USER.getPropertyCode(),
					dialUpSettings.getUsername());
			connectionProperties.put(AccountSetting.DIALUP_PASS.getPropertyCode(),
					dialUpSettings.getPassword());
		}
		else { // else assume LAN
			connectionProperties.put(AccountSetting.LAN.getPropertyCode(), "on");
			connectionProperties.put(AccountSetting.DIAL.getPropertyCode(), "");
		}

		// other settings
		if (input.getEncryptionKey() != null) {
			connectionProperties.put(AccountSetting.KEY.getPropertyCode(), input.getEncryptionKey());
		}
		// Optional values are added only when non-null, because Properties rejects null values.
		// The account name is trimmed before it is stored.
		if (input.getAccountPassword() != null) {
			connectionProperties.put(AccountSetting.PASSWORD.getPropertyCode(),
					input.getAccountPassword());
		}
		if (input.getAccountName() != null) {
			connectionProperties.put(AccountSetting.ACCOUNT_NAME.getPropertyCode(),
					input.getAccountName().trim());
		}

		// add group-join stuff from dao
		if (input.getBackupGroupCreateKey() != null) {
			// The group settings use literal keys rather than AccountSetting codes.
			connectionProperties.setProperty("CREATE_KEY", input.getBackupGroupCreateKey());
		}

		if (input.getBackupGroupName() != null) {
			connectionProperties.setProperty("GROUP_NAME", input.getBackupGroupName());
		}

		return connectionProperties;
	}
}
