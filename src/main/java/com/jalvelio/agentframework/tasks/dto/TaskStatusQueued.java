/*
 * Field-less status value for a waiting task. accept calls the visitor's TaskStatusQueued
 * overload, letting handlers branch by type without instanceof.
 */
package com.jalvelio.agentframework.tasks.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a task waiting in the queue.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskStatusQueued")
public class TaskStatusQueued extends TaskStatusValue {
	@Override
	public void accept(TaskStatusValueVisitor visitor) {
		visitor.visit(this);
	}
}
