/*
 * Wraps a non-null TreePath as an immutable node entry. Its equality and hash come only from that
 * path, so two nodes with equal paths are interchangeable as map or set keys.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A node entry of a selection.
 * <p>
 * NOTE: Immutable.
 * </p>
 */
public class SelectionNode implements SelectionEntry, Selectable {

	private final TreePath path;


	/**
	 * Constructor.
	 */
	public SelectionNode(TreePath path) {
		// Rejecting null here lets equals and hashCode call the path without checking it.
		if (path == null) {
			throw new IllegalArgumentException("path null");
		}
		this.path = path;
	}


	@Override
	public TreePath getPath() {
		return path;
	}


	@Override
	public void accept(SelectionEntryVisitor visitor) {
		visitor.visit(this);
	}


	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}
		else if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		else {

			SelectionNode that = (SelectionNode) o;

			if (!path.equals(that.path)) {
				return false;
			}

			return true;

		}

	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

}
