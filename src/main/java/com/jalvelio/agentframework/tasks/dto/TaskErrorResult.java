/*
 * Carries the exit code and message of a failed task; TaskResult holds it in its error field
 * beside the success payload.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Error code and message of a failed task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskErrorResult")
public class TaskErrorResult implements Serializable {
	/**
	 * This is a primitive, so an unset code marshals as 0.
	 */
	private int exitCode;
	private String message;

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
