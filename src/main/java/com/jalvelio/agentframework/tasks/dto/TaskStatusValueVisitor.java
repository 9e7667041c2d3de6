package com.jalvelio.agentframework.tasks.dto;

/**
 * Visits the concrete {@link TaskStatusValue}.
 */
public interface TaskStatusValueVisitor {
	void visit(TaskStatusQueued subject);

	void visit(TaskStatusActive subject);

	void visit(TaskStatusCompleted subject);
}
