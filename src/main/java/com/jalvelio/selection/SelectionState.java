package com.jalvelio.selection;

/**
 * The selection state of a node or an item.
 */
public interface SelectionState {


	/**
	 * Returns the authority of the selection state.
	 * <p>
	 * The authority determines priority.
	 * </p>
	 *
	 * @return The authority; not {@code null}.
	 */
	Authority getAuthority();


	/**
	 * Returns the inclusion state of the selection.
	 *
	 * @return The inclusion state; not {@code null}.
	 */
	InclusionResult isIncluded();

}
