package com.jalvelio.selection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.common.base.Preconditions;

/**
 * A pattern defined by one or more wildcard strings ({@code *} any run of characters, {@code ?} one character);
 * it matches when any of them matches the complete input string.
 */
public class WildcardPattern implements Pattern {

	// the wildcard strings as given
	private final List<String> patternStrings;

	// the equivalent regular expression
	private final java.util.regex.Pattern pattern;

	// the case sensitivity flag
	private final boolean caseSensitive;


	public WildcardPattern(String patternString, boolean caseSensitive) {
		this(new String[]{patternString}, caseSensitive);
	}

	/**
	 * Constructor.
	 *
	 * @param patternStrings The wildcard strings; not {@code null}, none {@code null}.
	 * @param caseSensitive  The flag telling whether or not the pattern is case sensitive.
	 */
	public WildcardPattern(String[] patternStrings, boolean caseSensitive) {
		Preconditions.checkNotNull(patternStrings, "patternStrings");
		StringBuilder regex = new StringBuilder();
		for (String wildcard : patternStrings) {
			Preconditions.checkNotNull(wildcard, "patternString");
			if (regex.length() > 0) {
				regex.append('|');
			}
			regex.append("(?:");
			StringBuilder literal = new StringBuilder();
			for (char c : wildcard.toCharArray()) {
				if (c == '*' || c == '?') {
					if (literal.length() > 0) {
						regex.append(java.util.regex.Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					regex.append(c == '*' ? ".*" : ".");
				}
				else {
					literal.append(c);
				}
			}
			if (literal.length() > 0) {
				regex.append(java.util.regex.Pattern.quote(literal.toString()));
			}
			regex.append(')');
		}
		this.patternStrings = Collections.unmodifiableList(Arrays.asList(patternStrings.clone()));
		this.pattern = java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL
				| (caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE));
		this.caseSensitive = caseSensitive;
	}


	public Iterable<String> getPatternStrings() {
		return patternStrings;
	}

	@Override
	public boolean isMatch(String text) {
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
		else if (!(o instanceof WildcardPattern)) {
			return false;
		}
		else {
			WildcardPattern that = (WildcardPattern) o;
			return caseSensitive == that.caseSensitive && patternStrings.equals(that.patternStrings);
		}
	}

	@Override
	public int hashCode() {
		return 31 * patternStrings.hashCode() + (caseSensitive ? 1 : 0);
	}

	@Override
	public String toString() {
		return "Wildcard{patterns=" + patternStrings + ", caseSensitive=" + caseSensitive + '}';
	}

}
