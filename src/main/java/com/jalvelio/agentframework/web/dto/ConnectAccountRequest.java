/*
 * Carries the server, group, account and connection options for creating or reconnecting an
 * account, bound to XML through its fields (FIELD access), not its getters. Proxy, dial-up and
 * extra name/value entries nest as their own JAXB types; an absent element leaves its field null,
 * or 0 for the port.
 */
package com.jalvelio.agentframework.web.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Details of the account to create or reconnect to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectAccountRequest")
public class ConnectAccountRequest {
	private String serverName;
	private int serverPort;
	private String groupName;
	private String groupCreateKey;
	private String accountName;
	private String accountPassword;
	private String accountEncryptionKey;
	private ProxyOptions proxy;
	private Dialup dialup;
	/**
	 * Has no setter: callers add to the list returned by getExtra, and JAXB fills the field
	 * directly when reading XML.
	 */
	private List<Extra> extra;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupCreateKey() {
		return groupCreateKey;
	}

	public void setGroupCreateKey(String groupCreateKey) {
		this.groupCreateKey = groupCreateKey;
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

	public String getAccountEncryptionKey() {
		return accountEncryptionKey;
	}

	public void setAccountEncryptionKey(String accountEncryptionKey) {
		this.accountEncryptionKey = accountEncryptionKey;
	}

	public ProxyOptions getProxy() {
		return proxy;
	}

	public void setProxy(ProxyOptions proxy) {
		this.proxy = proxy;
	}

	public Dialup getDialup() {
		return dialup;
	}

	public void setDialup(Dialup dialup) {
		this.dialup = dialup;
	}

	public List<Extra> getExtra() {
		// Created on first call, so getExtra never returns null and an empty list stands for no
		// extras.
		if (extra == null)
			extra = new ArrayList<Extra>();
		return extra;
	}
}
