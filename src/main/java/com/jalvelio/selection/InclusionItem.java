/*
 * Marks a single leaf path as included on its own, and sends each visitor to its item-specific
 * visit overload.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * An item (leaf) that is a root of the inclusion, i.e. included while its parent node is not.
 */
public class InclusionItem implements InclusionEntry {

	private final TreePath path;


	/**
	 * A null path is rejected with IllegalArgumentException, so equals and hashCode can use the
	 * path without null checks.
	 */
	public InclusionItem(TreePath path) {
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
	public void accept(InclusionEntryVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean accept(InclusionEntryBooleanResultVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public int accept(InclusionEntryIntegerResultVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		// Because classes must match exactly, an InclusionNode with the same path never equals
		// this item.
		return this == o || ((o != null) && (getClass() == o.getClass()) && path.equals(((InclusionItem) o).path));
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return "InclusionItem{" + path + '}';
	}

}
