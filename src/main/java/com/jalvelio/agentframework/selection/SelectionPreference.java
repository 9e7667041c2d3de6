package com.jalvelio.agentframework.selection;

/**
 * The selection a source (profile, user) prefers for an item.
 */
public enum SelectionPreference {
	INCLUDE, EXCLUDE, NONE
}
