/*
 * Root element wrapping one status value. Its element name, queued, active or completed, tells
 * which subclass it holds.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of a tracked task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaskStatus")
public class TaskStatus implements Serializable {
	/**
	 * The chosen element name drives unmarshalling to TaskStatusQueued, TaskStatusActive or
	 * TaskStatusCompleted. Callers can then dispatch on the value through its accept method.
	 */
	@XmlElements({ @XmlElement(name = "queued", type = TaskStatusQueued.class),
			@XmlElement(name = "active", type = TaskStatusActive.class),
			@XmlElement(name = "completed", type = TaskStatusCompleted.class) })
	private TaskStatusValue value;

	public TaskStatusValue getValue() {
		return value;
	}

	public void setValue(TaskStatusValue value) {
		this.value = value;
	}
}
