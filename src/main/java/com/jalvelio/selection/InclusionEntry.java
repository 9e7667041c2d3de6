package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * The common abstraction to describe selection items and nodes.
 */
public interface InclusionEntry {

	/**
	 * Returns the path.
	 *
	 * @return The path; not {@code null}.
	 */
	TreePath getPath();

	/**
	 * Calls the given visitor's corresponding method for items or nodes.
	 *
	 * @param visitor The visitor; not {@code null}.
	 */
	void accept(InclusionEntryVisitor visitor);

	/**
	 * Same dispatch as the void accept, but hands back the visitor's boolean result.
	 */
	boolean accept(InclusionEntryBooleanResultVisitor visitor);

	/**
	 * Same dispatch, but hands back the visitor's integer result.
	 */
	int accept(InclusionEntryIntegerResultVisitor visitor);

}
