package com.jalvelio.selection;

/**
 * A pattern being used to identify tree paths of {@link Selectable}s inside filters.
 * <p>
 * Patterns must match the whole string. If partial matching is desired, use surrounding {@code .* .*}.
 * </p>
 * <p>
 * Implementations must be immutable.
 * </p>
 */
public interface Pattern {

	/**
	 * Must match the whole text, not a substring; RegularExpressionPattern does this with
	 * Matcher.matches.
	 */
	boolean isMatch(String text);

	boolean isCaseSensitive();

	void accept(PatternVisitor visitor);

}
