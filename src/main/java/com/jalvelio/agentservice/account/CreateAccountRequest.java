/*
 * Declares the account-creation request, which keeps the given password requestor and reports
 * request group 5.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;

/**
 * Request to create an account.
 */
public class CreateAccountRequest extends LbpRequest {

    public CreateAccountRequest(final PasswordRequestor requestor) {
        passwordRequestor = requestor;
    }

    @Override
    public int getRequestGroupID() {
        return 5;
    }
}
