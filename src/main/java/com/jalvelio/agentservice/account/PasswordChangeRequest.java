/*
 * Carries a new password together with the password requestor it passes to the base request, and
 * reports request group 5 like CreateAccountRequest.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;

public class PasswordChangeRequest extends LbpRequest {

	private String password;

	public PasswordChangeRequest(PasswordRequestor requestor, String password)
	{
		super(requestor);
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}

	@Override
	public int getRequestGroupID() {
		return 5;
	}

}
