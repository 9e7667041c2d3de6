/*
 * Returns the online and offline backup dates as a task success payload. Each list is marshalled
 * as a flat run of repeated elements.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Dates of the backups stored online and offline, most recent first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetBackupDatesSuccess")
public class GetBackupDatesSuccess extends TaskSuccessResult {
	/**
	 * Each date becomes its own onlineDate element, with no wrapper element around the list.
	 */
	@XmlElement(name = "onlineDate")
	private List<Date> onlineDates;
	@XmlElement(name = "offlineDate")
	private List<Date> offlineDates;

	/**
	 * The list is created on first call and never replaced, so callers add dates through the
	 * returned list. There is no setter.
	 */
	public List<Date> getOnlineDates() {
		if (onlineDates == null)
			onlineDates = new ArrayList<Date>();
		return onlineDates;
	}

	public List<Date> getOfflineDates() {
		if (offlineDates == null)
			offlineDates = new ArrayList<Date>();
		return offlineDates;
	}
}
