package com.jalvelio.agentframework.spcomms;

import java.util.Properties;

/**
 * What a storage platform connection is asked to do: its request group (sent in the request XML), the password
 * source, and properties exchanged with the server (user info of the login reply, statistics).
 */
public abstract class LbpRequest {
	protected PasswordRequestor passwordRequestor;
	private Properties userInfoProperties = new Properties();

	protected LbpRequest() {
	}

	protected LbpRequest(PasswordRequestor passwordRequestor) {
		this.passwordRequestor = passwordRequestor;
	}

	/** @return the request group ID, e.g. 0 backup, 1 restore */
	public abstract int getRequestGroupID();

	public PasswordRequestor getPasswordRequestor() {
		return passwordRequestor;
	}

	public Properties getUserInfoProperties() {
		return userInfoProperties;
	}

	public void setUserInfoProperties(Properties userInfoProperties) {
		this.userInfoProperties = userInfoProperties != null ? userInfoProperties : new Properties();
	}
}
