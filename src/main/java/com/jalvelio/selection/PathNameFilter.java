package com.jalvelio.selection;

import com.google.common.base.Preconditions;

/**
 * A filter matching the name (last path element) of a selectable against a pattern.
 *
 * @param <E> The kind of selectable.
 */
public abstract class PathNameFilter<E extends Selectable> implements Filter<E> {

	private final Pattern pattern;

	private final boolean recursive;


	protected PathNameFilter(Pattern pattern, boolean recursive) {
		Preconditions.checkNotNull(pattern, "pattern");
		this.pattern = pattern;
		this.recursive = recursive;
	}


	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * Tells whether the filter also applies below the immediate children of the node it is set on.
	 */
	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public boolean match(E selectable) {
		return pattern.isMatch(selectable.getPath().getName());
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
			PathNameFilter<?> that = (PathNameFilter<?>) o;
			return recursive == that.recursive && pattern.equals(that.pattern);
		}
	}

	@Override
	public int hashCode() {
		return 31 * pattern.hashCode() + (recursive ? 1 : 0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{pattern=" + pattern + ", recursive=" + recursive + '}';
	}

}
