/*
 * Returned as a task success payload, this class nests a Profile of settings beside plain account
 * fields, so the whole reply marshals as one element.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Account details and profiled settings retrieved from the storage platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveSettingsSuccess")
public class RetrieveSettingsSuccess extends TaskSuccessResult {
	private String accountServerName;
	private String groupName;
	private String accountName;
	/**
	 * This is a primitive, so an unset limit marshals as 0; its unit is whatever the setter was
	 * given.
	 */
	private long accountLimit;
	/**
	 * While this is null, the settings are omitted entirely. A set Profile with no entries
	 * marshals as an empty element.
	 */
	private Profile profile;

	public String getAccountServerName() {
		return accountServerName;
	}

	public void setAccountServerName(String accountServerName) {
		this.accountServerName = accountServerName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public long getAccountLimit() {
		return accountLimit;
	}

	public void setAccountLimit(long accountLimit) {
		this.accountLimit = accountLimit;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
