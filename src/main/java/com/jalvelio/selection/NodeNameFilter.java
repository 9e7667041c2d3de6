/*
 * Applies a name Pattern to selection nodes through PathNameFilter and sends visitors to their
 * node-name overload.
 */
package com.jalvelio.selection;

/**
 * A filter that matches nodes by name.
 */
public class NodeNameFilter extends PathNameFilter<SelectionNode> implements NodeFilter {

	/**
	 * Passes true as the recursive flag.
	 */
	public NodeNameFilter(Pattern pattern) {
		this(pattern, true);
	}

	public NodeNameFilter(Pattern pattern, boolean recursive) {
		super(pattern, recursive);
	}

	@Override
	public void accept(FilterVisitor visitor) {
		visitor.visit(this);
	}

}
