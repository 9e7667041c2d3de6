/*
 * Pairs a task's tracking id with its TaskStatus, so TaskStatusList can report many tasks in one
 * document.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Tracking id and status of a task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskStatusListEntry")
public class TaskStatusListEntry implements Serializable {
	private String id;
	/**
	 * Nested as a taskStatus element; left null, the element is omitted.
	 */
	private TaskStatus taskStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(TaskStatus taskStatus) {
		this.taskStatus = taskStatus;
	}
}
