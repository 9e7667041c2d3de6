/*
 * Pairs one log message with its TaskLogLevel; TaskLogPage lists these as repeated entry elements.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A message of a task log.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskLogEntry")
public class TaskLogEntry implements Serializable {
	/**
	 * The level marshals as its Info, Warn or Error value. Left null, the element is omitted.
	 */
	private TaskLogLevel level;
	private String message;

	public TaskLogLevel getLevel() {
		return level;
	}

	public void setLevel(TaskLogLevel level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
