/*
 * Marks a whole node path as included on its own, and sends each visitor to its node-specific
 * visit overload.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * A node that is included as a whole while its parent node is not.
 */
public class InclusionNode implements InclusionEntry {

	private final TreePath path;


	/**
	 * Rejecting a null path here lets equals and hashCode use the path without null checks.
	 */
	public InclusionNode(TreePath path) {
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
		// Because classes must match exactly, an InclusionItem with the same path never equals
		// this node.
		return this == o || ((o != null) && (getClass() == o.getClass()) && path.equals(((InclusionNode) o).path));
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return "InclusionNode{" + path + '}';
	}

}
