package com.jalvelio.selection;

import com.google.common.base.Preconditions;

/**
 * A pattern defined by a regular expression and matching criteria.
 * <p>
 * Upon evaluation, the regular expression must match the complete input string.
 * </p>
 * <p>
 * An incomplete match can be expressed by surrounding the expression with {@code .*}.
 * </p>
 */
public class RegularExpressionPattern implements Pattern {

	// the pattern
	private final java.util.regex.Pattern pattern;

	// the case sensitivity flag
	private final boolean caseSensitive;


	/**
	 * Constructor for case sensitive patterns.
	 *
	 * @param regularExpressionString The regular expression definition; not {@code null}.
	 */
	public RegularExpressionPattern(String regularExpressionString) {
		// Case sensitive by default.
		this(regularExpressionString, true);
	}

	/**
	 * Constructor.
	 *
	 * @param regularExpressionString The regular expression definition; not {@code null}.
	 * @param caseSensitive           The flag telling whether or not the pattern is case sensitive.
	 */
	public RegularExpressionPattern(String regularExpressionString, boolean caseSensitive) {

		Preconditions.checkNotNull(regularExpressionString, "regularExpressionString");

		// Compiled once here, so an invalid expression throws PatternSyntaxException on
		// construction, not on matching. CASE_INSENSITIVE without UNICODE_CASE folds only US-ASCII
		// letters.
		pattern = java.util.regex.Pattern.compile(
				regularExpressionString,
				(caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE)
		);
		this.caseSensitive = caseSensitive;
	}


	/**
	 * Returns the regular expression.
	 *
	 * @return The regular expression; not {@code null}.
	 */
	public String getRegularExpression() {
		return pattern.pattern();
	}


	@Override
	public boolean isMatch(String text) {
		// matches requires the whole text to fit, as Pattern demands; find would accept a partial
		// match. A null text throws NullPointerException.
		return pattern.matcher(text).matches();
	}

	@Override
	public boolean isCaseSensitive() {
		return caseSensitive;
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
		else if (!(o instanceof RegularExpressionPattern)) {
			return false;
		}
		else {

			RegularExpressionPattern that = (RegularExpressionPattern) o;

			if (caseSensitive != that.caseSensitive) {
				return false;
			}

			// Compares the source string, not the compiled behaviour, so equivalent expressions
			// written differently are unequal.
			if (!pattern.pattern().equals(that.pattern.pattern())) {
				return false;
			}

			return true;

		}

	}

	@Override
	public int hashCode() {
		int result = pattern.pattern().hashCode();
		result = 31 * result + (caseSensitive ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "RegularExpression{" +
				"pattern=" + pattern.pattern() +
				", caseSensitive=" + caseSensitive +
				'}';
	}

}
