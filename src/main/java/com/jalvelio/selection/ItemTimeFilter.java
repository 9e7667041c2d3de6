/*
 * Matches items whose last-modified timestamp is at or before a fixed cutoff, and carries a
 * recursive flag. Instances are immutable values whose equality and hash use both fields.
 */
package com.jalvelio.selection;

/**
 * A filter that matches based on the last modification time of items.
 */
public class ItemTimeFilter implements ItemFilter {

	private final long lastModified;

	private final boolean recursive;


	/**
	 * The recursive flag defaults to true.
	 */
	public ItemTimeFilter(long lastModified) {
		this(lastModified, true);
	}

	public ItemTimeFilter(long lastModified, boolean recursive) {
		this.lastModified = lastModified;
		this.recursive = recursive;
	}


	public long getLastModified() {
		return lastModified;
	}


	@Override
	public boolean isRecursive() {
		return recursive;
	}


	@Override
	public boolean match(SelectionItem item) {
		// The comparison is inclusive: with a cutoff of 1000, an item modified at 1000 matches and
		// one modified at 1001 does not.
		return item.getLastModified() <= lastModified;
	}


	@Override
	public void accept(FilterVisitor visitor) {
		visitor.visit(this);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			ItemTimeFilter that = (ItemTimeFilter) o;
			if (this.lastModified != that.lastModified) {
				return false;
			}
			if (this.recursive != that.recursive) {
				return false;
			}
			return true;
		}
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit cutoff into 32 bits by XORing its upper and lower halves, the same way
		// Long.hashCode does.
		int result = (int) (this.lastModified ^ (this.lastModified >>> 32));
		result = 31 * result + (this.recursive ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ItemTimeFilter{" +
				"lastModified=" + lastModified +
				", recursive=" + recursive +
				'}';
	}

}
