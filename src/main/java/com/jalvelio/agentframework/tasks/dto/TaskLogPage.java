/*
 * Returns a slice of a task log as a root element: the indexes of its first and last messages, and
 * the messages themselves as repeated entry elements.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of task log messages; the indexes are -1 while the task is queued.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaskLogPage")
public class TaskLogPage implements Serializable {
	/**
	 * Primitive ints default to 0, so the -1 queued marker must be set explicitly.
	 */
	private int firstEntryIndex;
	private int lastEntryIndex;
	@XmlElement(name = "entry")
	private List<TaskLogEntry> entries;

	public int getFirstEntryIndex() {
		return firstEntryIndex;
	}

	public void setFirstEntryIndex(int firstEntryIndex) {
		this.firstEntryIndex = firstEntryIndex;
	}

	public int getLastEntryIndex() {
		return lastEntryIndex;
	}

	public void setLastEntryIndex(int lastEntryIndex) {
		this.lastEntryIndex = lastEntryIndex;
	}

	/**
	 * Never null; entries are added through the returned list.
	 */
	public List<TaskLogEntry> getEntries() {
		if (entries == null)
			entries = new ArrayList<TaskLogEntry>();
		return entries;
	}
}
