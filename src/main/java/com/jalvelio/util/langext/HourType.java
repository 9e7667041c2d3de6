package com.jalvelio.util.langext;

/**
 * Defines a valid hour range (0 to 23).
 */
public class HourType extends BoundedIntegerType {

	/**
	 * Creates a bounded integer type that limits the valid hours.
	 */
	public HourType() {
		// Out-of-range hours are clamped: 24 becomes 23, -1 becomes 0.
		super( 0, 23 );
	}
}
