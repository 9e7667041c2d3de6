package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * An item (leaf) entry of a selection, with its last modification time.
 * <p>
 * NOTE: Immutable.
 * </p>
 */
public class SelectionItem implements SelectionEntry, Selectable {

	private final TreePath path;

	private final long lastModified;


	/**
	 * Constructor.
	 *
	 * @param path         The path; not {@code null}.
	 * @param lastModified The last modification time in milliseconds.
	 */
	public SelectionItem(TreePath path, long lastModified) {
		if (path == null) {
			throw new IllegalArgumentException("path null");
		}
		this.path = path;
		this.lastModified = lastModified;
	}


	@Override
	public TreePath getPath() {
		return path;
	}

	public long getLastModified() {
		return lastModified;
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
			SelectionItem that = (SelectionItem) o;
			return lastModified == that.lastModified && path.equals(that.path);
		}
	}

	@Override
	public int hashCode() {
		return 31 * path.hashCode() + (int) (lastModified ^ (lastModified >>> 32));
	}

}
