/*
 * Base of the JAXB-bound task status values: @XmlSeeAlso makes the three subclasses known to a
 * context built from this class, and accept routes each status to the matching
 * TaskStatusValueVisitor method.
 */
package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * State of a tracked task: queued, active or completed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskStatusValue")
@XmlSeeAlso({ TaskStatusQueued.class, TaskStatusActive.class, TaskStatusCompleted.class })
public abstract class TaskStatusValue implements Serializable {
	public abstract void accept(TaskStatusValueVisitor visitor);
}
