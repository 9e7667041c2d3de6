/*
 * Describes how far a task or sub-task has got, as a position within a minimum and maximum range
 * plus a message. It is nested in TaskStatusActive.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Progress of a running task or sub-task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskProgress")
public class TaskProgress implements Serializable {
	/**
	 * The three ints are stored as given, with no check that position lies between minimum and
	 * maximum.
	 */
	private int minimum;
	private int maximum;
	private int position;
	private String message;

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
