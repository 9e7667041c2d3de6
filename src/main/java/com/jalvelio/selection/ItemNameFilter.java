/*
 * Applies a name Pattern to selection items through PathNameFilter and sends visitors to their
 * item-name overload.
 */
package com.jalvelio.selection;

/**
 * A filter that matches items by name.
 */
public class ItemNameFilter extends PathNameFilter<SelectionItem> implements ItemFilter {

	/**
	 * Passes true as the recursive flag.
	 */
	public ItemNameFilter(Pattern pattern) {
		this(pattern, true);
	}

	public ItemNameFilter(Pattern pattern, boolean isRecursive) {
		super(pattern, isRecursive);
	}

	@Override
	public void accept(FilterVisitor visitor) {
		visitor.visit(this);
	}

}
