package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;

/** Asks the storage platform to change the account's encryption key from the old key to the new one. */
public class KeyChangeRequest extends LbpRequest {

	private final String oldKey;
	private final String newKey;

	public KeyChangeRequest(String oldKey, String newKey, PasswordRequestor passwordRequestor) {
		super(passwordRequestor);
		this.oldKey = oldKey;
		this.newKey = newKey;
	}

	public String getOldKey() {
		return oldKey;
	}

	public String getNewKey() {
		return newKey;
	}

	@Override
	public int getRequestGroupID() {
		return 5;
	}
}
