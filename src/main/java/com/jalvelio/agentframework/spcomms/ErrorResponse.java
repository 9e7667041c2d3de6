package com.jalvelio.agentframework.spcomms;

/**
 * The outcome of a storage platform command: the client's error code (0 = success) and the last response code of
 * the server (-1 when none was read).
 */
public class ErrorResponse {
	private final int errorCode;
	private final int responseCode;

	public ErrorResponse(int errorCode, int responseCode) {
		this.errorCode = errorCode;
		this.responseCode = responseCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** @return a short English description of the error */
	public String interpret() {
		switch (errorCode) {
		case 0:
			return "OK";
		case -1:
			return "No response from the storage platform";
		case -2:
			return "Communications error";
		case -3:
			return "Unrecoverable error";
		case -5:
			return "The storage platform refused the request (response code " + responseCode + ")";
		case -12:
			return "Interrupted";
		case -13:
			return "The account already exists";
		case -14:
			return "Wrong account password";
		case -15:
			return "Wrong encryption key";
		case -24:
			return "No storage server available";
		case -25:
			return "Backup limit reached";
		case -29:
			return "Illegal command";
		case -30:
			return "Failed to write to the destination drive";
		default:
			return "Communications error " + errorCode + " (response code " + responseCode + ")";
		}
	}

	@Override
	public String toString() {
		return interpret();
	}
}
