/*
 * Reports the last backup as the XML root element LastBackupInfo, bound by field: date and
 * backupSetId are null when their elements are absent.
 */
package com.jalvelio.agentframework.web.dto;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The last backup: whether its index is available, its date and backup set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LastBackupInfo")
public class LastBackupInfo implements Serializable {
	/**
	 * False by default, so a missing element reads as not available.
	 */
	private boolean available;
	private Date date;
	private String backupSetId;

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getBackupSetId() {
		return backupSetId;
	}

	public void setBackupSetId(String backupSetId) {
		this.backupSetId = backupSetId;
	}
}
