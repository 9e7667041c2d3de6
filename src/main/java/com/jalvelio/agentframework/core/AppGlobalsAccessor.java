package com.jalvelio.agentframework.core;

/** Instance access to {@link AppGlobals}, for code that takes it as a collaborator. */
public enum AppGlobalsAccessor {
	INSTANCE;

	public String getProperty(String name) {
		return AppGlobals.getProperty(name);
	}
}
