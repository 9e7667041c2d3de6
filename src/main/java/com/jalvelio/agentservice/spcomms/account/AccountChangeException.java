package com.jalvelio.agentservice.spcomms.account;

/**
 * Thrown when changing the account (e.g. to another backup group) on the storage platform fails.
 */
public class AccountChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccountChangeException() {
		super();
	}
}
