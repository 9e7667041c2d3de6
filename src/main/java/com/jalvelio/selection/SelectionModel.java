package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

/**
 * Answers inclusion questions for items and nodes, and Maybe is a possible answer besides Yes and
 * No. getSelectionState returns an Optional, so a missing state is absent rather than null.
 * getRelativeSelectionModel gives a model for the node at the given path.
 */
public interface SelectionModel {


	/**
	 * Returns the inclusion state for an item.
	 *
	 * @param item The item; not {@code null}.
	 * @return The inclusion state.
	 */
	InclusionResult isIncluded(SelectionItem item);

	/**
	 * Returns the inclusion state for a node.
	 *
	 * @param node The node; not {@code null}.
	 * @return The inclusion state.
	 */
	InclusionResult isIncluded(SelectionNode node);


	/**
	 * Returns the item's selection state.
	 *
	 * @param item The item; not {@code null}.
	 * @return The selection state; not {@code null}.
	 */
	Optional<ItemSelection> getSelectionState(SelectionItem item);

	/**
	 * Returns the node's selection state.
	 *
	 * @param node The node; not {@code null}.
	 * @return The selection state; not {@code null}.
	 */
	Optional<NodeSelection> getSelectionState(SelectionNode node);


	/**
	 * Lists the inclusion roots.
	 * <p>
	 * Each inclusion root is listed as separate element.
	 * </p>
	 *
	 * @return The inclusion roots.
	 */
	Iterable<InclusionEntry> listInclusionRoots();


	/**
	 * Returns a flag telling whether or not inclusion roots exist.
	 *
	 * @return {@code true} if inclusion roots exist.
	 */
	boolean hasInclusionRoots();


	/**
	 * Returns a relative selection model starting at the node defined by the tree path.
	 *
	 * @param tree The path of the node; not {@code null}.
	 * @return The relative selection model; not {@code null}.
	 */
	SelectionModel getRelativeSelectionModel(TreePath tree);

}
