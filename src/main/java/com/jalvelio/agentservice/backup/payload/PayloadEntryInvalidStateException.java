/*
 * Invalid-state error for payload entries; as a RetryableException it falls under whatever retry
 * handling that type gets, and its three constructors pass message and cause straight up.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;

public class PayloadEntryInvalidStateException extends RetryableException {
	public PayloadEntryInvalidStateException(String message) {
        super(message);
    }

    public PayloadEntryInvalidStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public PayloadEntryInvalidStateException(Throwable cause) {
        super(cause);
    }
}
