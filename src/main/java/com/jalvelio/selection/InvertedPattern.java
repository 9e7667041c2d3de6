package com.jalvelio.selection;

import com.google.common.base.Preconditions;

/**
 * A pattern that inverts the match of another pattern.
 */
public class InvertedPattern implements Pattern {

	// the inverted pattern
	private final Pattern pattern;


	/**
	 * Constructor.
	 *
	 * @param pattern The inverted pattern; not {@code null}; not a {@code InvertedPattern}.
	 */
	public InvertedPattern(Pattern pattern) {
		Preconditions.checkNotNull(pattern);
		// Allowing only one level of inversion means getPattern never returns an InvertedPattern;
		// to undo an inversion, unwrap it.
		Preconditions.checkArgument(
				!(pattern instanceof InvertedPattern),
				"inverting an already inverted pattern");
		this.pattern = pattern;
	}

	/**
	 * Returns the pattern.
	 *
	 * @return The pattern; not {@code null}.
	 */
	public Pattern getPattern() {
		return pattern;
	}


	@Override
	public boolean isMatch(String text) {
		// Matches exactly the texts the wrapped pattern rejects; case sensitivity is taken over
		// unchanged.
		return !pattern.isMatch(text);
	}

	@Override
	public boolean isCaseSensitive() {
		return pattern.isCaseSensitive();
	}

	@Override
	public void accept(PatternVisitor visitor) {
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

			InvertedPattern that = (InvertedPattern) o;

			if (!pattern.equals(that.pattern)) {
				return false;
			}

			return true;

		}

	}

	@Override
	public int hashCode() {
		// Negated so it usually differs from the wrapped pattern's hash; a hash of 0 stays 0.
		return -pattern.hashCode();
	}

	@Override
	public String toString() {
		return "InvertedPattern{" +
				"pattern=" + pattern +
				'}';
	}

}
