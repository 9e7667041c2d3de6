package com.jalvelio.selection;

/**
 * The authority of a selection state.
 * <p>
 * The authority determines priority.
 * </p>
 */
public enum Authority {

	/**
	 * The user selection has the highest priority: It overrides profile settings and system restrictions.
	 */
	User,

	/**
	 * The profile selection has the second highest priority: It overrides system restrictions.
	 */
	Profile,

	/**
	 * The system selection has the lowest priority: It is the minimal guaranteed behaviour.
	 */
	System;

}
