package com.jalvelio.agentframework.icli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command that starts a task: the synchronous modifier waits for the task and then runs the
 * results command (a format taking the tracking id).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface IcliTaskSync {
	String resultsCommand();
}
