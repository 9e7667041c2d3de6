/*
 * Describes the installed service for a health check by display name, short name, the account it
 * runs as and its install path. It is nested in ServiceRightsHealth as its permissions part.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The installed service and the account it runs as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServicePermissionsHealth")
public class ServicePermissionsHealth implements Serializable {
	/**
	 * Each string is optional: a null field is omitted when marshalled, and the setters store
	 * values as given without checking them.
	 */
	private String displayName;
	private String shortName;
	private String accountName;
	private String installPath;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}
}
