package com.jalvelio.agentframework.spcomms;

/**
 * Asks for the account password when a connection needs it.
 */
public interface PasswordRequestor {
	/** @return the password, null when the user gave none */
	String getPassword();
}
