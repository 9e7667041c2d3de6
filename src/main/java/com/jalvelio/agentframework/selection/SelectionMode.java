package com.jalvelio.agentframework.selection;

/**
 * How a selection rule is applied to a node: as inclusion, as exclusion, or not at all.
 */
public enum SelectionMode {
	INCLUDE, EXCLUDE, NOT_APPLICABLE
}
