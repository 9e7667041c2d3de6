package com.jalvelio.agentframework.account;

/**
 * The settings of the storage platform account, as they stand in the connection properties.
 */
public enum AccountSetting {
	ACCOUNT_NAME("suser"),
	PASSWORD("spass"),
	KEY("skey"),
	ACCOUNT_GUID("AccountGUID"),
	ALLOW_OFFLINE_AS("AllowOfflineAS"),
	OFFLINE_INFO("OfflineInfo"),
	LAN("lan"),
	DIAL("dial"),
	USE_DIALUP("Dialup"),
	DIALUP_USER("user"),
	DIALUP_PASS("pass");

	private final String propertyCode;

	AccountSetting(String propertyCode) {
		this.propertyCode = propertyCode;
	}

	/**
	 * The key of the setting in the connection properties.
	 */
	public String getPropertyCode() {
		return propertyCode;
	}
}
