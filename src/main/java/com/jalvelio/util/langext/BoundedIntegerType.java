package com.jalvelio.util.langext;

import com.jalvelio.util.type.Cast;

/**
 * A integer value that will be normalized when assigned. The minimum and maximum range of the serialized
 * data is provided at construction.  If a value is given that outside the range, the max or min limit is
 * returned instead.
 */
public class BoundedIntegerType extends BaseDynamicDerivedType<Integer> {

	/**
	 * Minimum value of the serialized state.
	 */
	protected int min;

	/**
	 * Maximum value of the serialized state.
	 */
	protected int max;

	/**
	 * Creates an instance of the bounded integer type that will normalize the values against these min/max
	 * values during assignment.
	 * 
	 * @param min Lowest value allowed in serialized state.
	 * @param max Maximum value allowed in serialized state.
	 */
	public BoundedIntegerType(int min, int max) {
		// Assumes min <= max; with min above max, every result is either min or max.
		super( Integer.class );

		this.min = min;
		this.max = max;
	}

	/**
	 * Normalizes the integer value, and returns the min/max limit if the value is outside the provided range.
	 * @param value Value to normalize.
	 * 
	 * @return The normalized value.
	 */
	public Integer normalize(Object value) {
		int val = Cast.toInt( value );

		// With min 0 and max 23, 30 becomes 23, -5 becomes 0 and 7 stays 7.
		return 
			(val < this.min) ? this.min :
			(val > this.max) ? this.max :
			val;
	}

}
