package com.jalvelio.agentservice.account;

import com.jalvelio.net.Server;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.net.Proxy;

/**
 * What creating or reconnecting an account takes: the storage platform, backup group, account, encryption key and
 * the connection (proxy, dial-up) to reach it with.
 */
public class AccountDetails {

	private String accountServerName;
	private int accountServerPort = Server.DEFAULT_PORT;
	private String backupGroupName;
	private String backupGroupCreateKey;
	private String accountName;
	private String accountPassword;
	private String encryptionKey;
	private Proxy proxy;
	private DialupSettingsDao dialUpSettings;
	private Iterable<NameValuePair<String, String>> additionalInfo;

	public String getAccountServerName() {
		return accountServerName;
	}

	public void setAccountServerName(String accountServerName) {
		this.accountServerName = accountServerName;
	}

	public int getAccountServerPort() {
		return accountServerPort;
	}

	public void setAccountServerPort(int accountServerPort) {
		this.accountServerPort = accountServerPort;
	}

	/** Sets name and port from "host[:port]" (the default port when none is given). */
	public void setAccountServerAddress(String address) {
		Server server = new Server(address);
		accountServerName = server.getName();
		accountServerPort = server.getPort();
	}

	public String getBackupGroupName() {
		return backupGroupName;
	}

	public void setBackupGroupName(String backupGroupName) {
		this.backupGroupName = backupGroupName;
	}

	public String getBackupGroupCreateKey() {
		return backupGroupCreateKey;
	}

	public void setBackupGroupCreateKey(String backupGroupCreateKey) {
		this.backupGroupCreateKey = backupGroupCreateKey;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public void setAccountPassword(String accountPassword) {
		this.accountPassword = accountPassword;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/** The dial-up connection, or null for a LAN connection. */
	public DialupSettingsDao getDialUpSettings() {
		return dialUpSettings;
	}

	public void setDialUpSettings(DialupSettingsDao dialUpSettings) {
		this.dialUpSettings = dialUpSettings;
	}

	/** Custom fields sent to the storage platform with the account, or null. */
	public Iterable<NameValuePair<String, String>> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Iterable<NameValuePair<String, String>> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
