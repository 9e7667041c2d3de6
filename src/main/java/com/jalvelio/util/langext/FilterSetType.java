package com.jalvelio.util.langext;

/**
 * Defines a set of String filters for selecting records from a table.
 */
public class FilterSetType extends BaseDynamicDerivedType<String[]> {

	/**
	 * Shared by every call; a zero-length array has no elements a caller could change.
	 */
	private static String[] EMPTY_SET = new String[0];

	/**
	 * Creates a filter set type backed by a String array.
	 */
	public FilterSetType() {
		super( String[].class );
	}

	/**
	 * Returns the value if it is a String array, otherwise an empty set.
	 * @param value Set to normalize.
	 */
	public String[] normalize(Object value) {
		// The given array is returned as is; anything else, including null, yields EMPTY_SET.
		if ( value instanceof String[] ) {
			return (String[]) value;
		}

		return EMPTY_SET;
	}
}
