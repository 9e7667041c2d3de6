/*
 * Holds the account GUID, registration flag and limit shared by successful account connections.
 * The class is abstract, so concrete results extend it, and JAXB field access marshals these
 * fields with each subclass's own.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of connecting the agent to a storage platform account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectAccountSuccess")
public abstract class ConnectAccountSuccess extends TaskSuccessResult {
	private String accountGuid;
	/**
	 * Primitives default to false and 0 when unset, so an unset limit and a limit of 0 marshal
	 * alike.
	 */
	private boolean accountRegistered;
	private long accountLimit;

	public String getAccountGuid() {
		return accountGuid;
	}

	public void setAccountGuid(String accountGuid) {
		this.accountGuid = accountGuid;
	}

	public boolean isAccountRegistered() {
		return accountRegistered;
	}

	public void setAccountRegistered(boolean accountRegistered) {
		this.accountRegistered = accountRegistered;
	}

	public long getAccountLimit() {
		return accountLimit;
	}

	public void setAccountLimit(long accountLimit) {
		this.accountLimit = accountLimit;
	}
}
