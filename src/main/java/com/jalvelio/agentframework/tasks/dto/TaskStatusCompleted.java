/*
 * Field-less status value for a finished task. accept calls the visitor's TaskStatusCompleted
 * overload, so it is told apart without instanceof.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a finished task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskStatusCompleted")
public class TaskStatusCompleted extends TaskStatusValue {
	@Override
	public void accept(TaskStatusValueVisitor visitor) {
		visitor.visit(this);
	}
}
