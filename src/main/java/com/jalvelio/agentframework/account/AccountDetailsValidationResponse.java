/*
 * Lists the outcomes of AccountDetailsValidation: VALIDATED, plus a missing, too-short and
 * too-long response for each of the six fields, nineteen in all. Each carries a fixed English
 * message.
 */
package com.jalvelio.agentframework.account;

/**
 * The outcome of validating account details.
 */
public enum AccountDetailsValidationResponse {
	/**
	 * The only success value; the validation compares against it by identity.
	 */
	VALIDATED("The account details are valid"),
	SERVER_NAME_NULL("The server address is missing"),
	SERVER_NAME_SHORT("The server address is too short"),
	SERVER_NAME_LONG("The server address is too long"),
	GROUP_NAME_NULL("The group name is missing"),
	GROUP_NAME_SHORT("The group name is too short"),
	GROUP_NAME_LONG("The group name is too long"),
	GROUP_KEY_NULL("The group create key is missing"),
	GROUP_KEY_SHORT("The group create key is too short"),
	GROUP_KEY_LONG("The group create key is too long"),
	ACCOUNT_NAME_NULL("The account name is missing"),
	ACCOUNT_NAME_SHORT("The account name is too short"),
	ACCOUNT_NAME_LONG("The account name is too long"),
	ACCOUNT_PASSWORD_NULL("The password is missing"),
	ACCOUNT_PASSWORD_SHORT("The password is too short"),
	ACCOUNT_PASSWORD_LONG("The password is too long"),
	ACCOUNT_KEY_NULL("The encryption key is missing"),
	ACCOUNT_KEY_SHORT("The encryption key is too short"),
	ACCOUNT_KEY_LONG("The encryption key is too long");

	/**
	 * Fixed English text held in the constant itself, not looked up through the resource strings.
	 */
	private final String message;

	AccountDetailsValidationResponse(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
