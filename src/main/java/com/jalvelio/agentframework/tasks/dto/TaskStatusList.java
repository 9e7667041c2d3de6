/*
 * Root element listing task statuses, with one task element per TaskStatusListEntry and no wrapper
 * around the list.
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
 * Status of every tracked task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaskStatusList")
public class TaskStatusList implements Serializable {
	@XmlElement(name = "task")
	private List<TaskStatusListEntry> tasks;

	/**
	 * The list is created on first call and is never null. Entries are added through the returned
	 * list.
	 */
	public List<TaskStatusListEntry> getTasks() {
		if (tasks == null)
			tasks = new ArrayList<TaskStatusListEntry>();
		return tasks;
	}
}
