package com.jalvelio.util.langext;

import com.jalvelio.util.type.Cast;

/**
 * A long value that will be normalized when assigned. The minimum and maximum range of the serialized
 * data is provided at construction.  If a value is given that outside the range, the max or min limit is
 * returned instead.
 */
public class BoundedLongType extends BaseDynamicDerivedType<Long> {

	/**
	 * Minimum value of the serialized state.
	 */
	protected long min;

	/**
	 * Maximum value of the serialized state.
	 */
	protected long max;

	/**
	 * Creates an instance of the bounded long type that will normalize the values against these min/max
	 * values during assignment.
	 * 
	 * @param min Lowest value allowed in serialized state.
	 * @param max Maximum value allowed in serialized state.
	 */
	public BoundedLongType(long min, long max) {
		// Assumes min <= max; with min above max, every result is either min or max.
		super( Long.class );

		this.min = min;
		this.max = max;
	}

	/**
	 * Normalizes the long value, and returns the min/max limit if the value is outside the provided range.
	 * @param value Value to normalize.
	 * 
	 * @return The normalized value.
	 */
	public Long normalize(Object value) {
		long val = Cast.toLong( value );

		// Compared as long; with min 1 and max 100, 0 becomes 1 and 250 becomes 100.
		return 
			(val < this.min) ? this.min :
			(val > this.max) ? this.max :
			val;
	}

}
