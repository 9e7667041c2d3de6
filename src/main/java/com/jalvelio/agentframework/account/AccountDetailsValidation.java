/*
 * Checks the account details one field at a time in a fixed order: server, group, group key (when
 * asked), account name, password and encryption key. It returns the response of the first field
 * that fails, or VALIDATED when all pass. Every field goes through check, which tests for missing,
 * then too short, then too long.
 */
package com.jalvelio.agentframework.account;

import static com.jalvelio.agentframework.account.AccountDetailsValidationResponse.*;

/**
 * Checks the lengths of the account details (the limits the account wizard applies).
 */
public class AccountDetailsValidation {

	private AccountDetailsValidation() {
	}

	public static AccountDetailsValidationResponse validate(String server, String group, String groupKey,
			String account, String password, String key) {
		// This form always requires the group create key.
		return validate(server, group, groupKey, account, password, key, true);
	}

	/**
	 * @param checkGroupKey whether the group create key is needed (it is when an account is created)
	 */
	public static AccountDetailsValidationResponse validate(String server, String group, String groupKey,
			String account, String password, String key, boolean checkGroupKey) {
		AccountDetailsValidationResponse r = check(server, 2, 200, SERVER_NAME_NULL, SERVER_NAME_SHORT, SERVER_NAME_LONG);
		if (r == VALIDATED) {
			r = check(group, 2, 200, GROUP_NAME_NULL, GROUP_NAME_SHORT, GROUP_NAME_LONG);
		}
		// With checkGroupKey false the group key is not looked at, so even a null key passes.
		if (r == VALIDATED && checkGroupKey) {
			r = check(groupKey, 2, 200, GROUP_KEY_NULL, GROUP_KEY_SHORT, GROUP_KEY_LONG);
		}
		if (r == VALIDATED) {
			r = check(account, 3, 250, ACCOUNT_NAME_NULL, ACCOUNT_NAME_SHORT, ACCOUNT_NAME_LONG);
		}
		if (r == VALIDATED) {
			r = validateAccountPassword(password);
		}
		return r == VALIDATED ? validateAccountKey(key) : r;
	}

	public static AccountDetailsValidationResponse validateAccountPassword(String password) {
		return check(password, 4, 255, ACCOUNT_PASSWORD_NULL, ACCOUNT_PASSWORD_SHORT, ACCOUNT_PASSWORD_LONG);
	}

	public static AccountDetailsValidationResponse validateAccountKey(String key) {
		return check(key, 8, 55, ACCOUNT_KEY_NULL, ACCOUNT_KEY_SHORT, ACCOUNT_KEY_LONG);
	}

	private static AccountDetailsValidationResponse check(String value, int min, int max,
			AccountDetailsValidationResponse missing, AccountDetailsValidationResponse shortValue,
			AccountDetailsValidationResponse longValue) {
		// A blank value counts as missing, so "   " gives the NULL response, not SHORT. Lengths
		// are measured on the untrimmed value: " ab" as an account name has length 3 and passes
		// the minimum of 3.
		if (value == null || value.trim().isEmpty()) {
			return missing;
		}
		if (value.length() < min) {
			return shortValue;
		}
		// Both bounds are inclusive: a key of 8 or 55 characters validates, and one of 56 gives
		// ACCOUNT_KEY_LONG.
		return value.length() > max ? longValue : VALIDATED;
	}
}
