/*
 * Status value of a running task, carrying overall and sub-task progress and dispatched to
 * visitors through accept.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a running task with its overall and sub-task progress.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskStatusActive")
public class TaskStatusActive extends TaskStatusValue {
	/**
	 * Both progress objects stay null until set and are then omitted from the XML.
	 */
	private TaskProgress allProgress;
	private TaskProgress subProgress;

	public TaskProgress getAllProgress() {
		return allProgress;
	}

	public void setAllProgress(TaskProgress allProgress) {
		this.allProgress = allProgress;
	}

	public TaskProgress getSubProgress() {
		return subProgress;
	}

	public void setSubProgress(TaskProgress subProgress) {
		this.subProgress = subProgress;
	}

	/**
	 * Calls the visitor's overload for TaskStatusActive, so handlers receive the progress fields
	 * without a cast.
	 */
	@Override
	public void accept(TaskStatusValueVisitor visitor) {
		visitor.visit(this);
	}
}
