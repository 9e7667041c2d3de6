/*
 * Extends the account connection result with whether a previous backup exists on the account and
 * when it ran.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of reconnecting to an existing account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReconnectAccountSuccess")
public class ReconnectAccountSuccess extends ConnectAccountSuccess {
	/**
	 * lastBackupDate stays null, and is left out of the XML, until it is set. Read the flag first
	 * rather than testing the date.
	 */
	private boolean lastBackupAvailable;
	private Date lastBackupDate;

	public boolean isLastBackupAvailable() {
		return lastBackupAvailable;
	}

	public void setLastBackupAvailable(boolean lastBackupAvailable) {
		this.lastBackupAvailable = lastBackupAvailable;
	}

	public Date getLastBackupDate() {
		return lastBackupDate;
	}

	public void setLastBackupDate(Date lastBackupDate) {
		this.lastBackupDate = lastBackupDate;
	}
}
