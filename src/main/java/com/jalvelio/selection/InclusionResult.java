package com.jalvelio.selection;

/**
 * The inclusion result.
 */
public enum InclusionResult {

	/**
	 * An entry is definitely included.
	 */
	Yes(2),

	/**
	 * An entry is definitely excluded.
	 */
	No(0),

	/**
	 * An entry is possibly included.
	 */
	Maybe(1);


	// the enumeration value
	private final int value;

	/**
	 * Constructor.
	 *
	 * @param value The enumeration value.
	 */
	InclusionResult(int value) {
		// The value only ranks the constants for max; it differs from declaration order, where Yes
		// comes first.
		this.value = value;
	}

	/**
	 * Returns the maximum of the two given inclusion states.
	 * Order: {@link #Yes}, {@link #Maybe}, {@link #No}.
	 *
	 * @param result1 The first inclusion state.
	 * @param result2 The second inclusion state.
	 * @return The maximum inclusion state.
	 */
	public static InclusionResult max(InclusionResult result1, InclusionResult result2) {
		// Ties return result1. Yes is 2, Maybe 1 and No 0, so max(Maybe, No) is Maybe and max(No,
		// Yes) is Yes.
		return (result1.value >= result2.value) ? result1 : result2;
	}

}
