package com.jalvelio.agentframework.tasks;

/**
 * Outcome of the last backup, as kept in the user settings.
 */
public enum TaskResultStatus {
	SUCCESS, WARNINGS, ERRORS, FAILED, EMPTY
}
