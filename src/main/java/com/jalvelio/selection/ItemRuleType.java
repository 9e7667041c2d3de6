package com.jalvelio.selection;

/**
 * Only Inclusion and FilterInclusion make ItemSelection.isIncluded return Yes; the other two give
 * No.
 */
public enum ItemRuleType {

	/**
	 * The item is included.
	 */
	Inclusion,

	/**
	 * The item is excluded.
	 */
	Exclusion,

	/**
	 * The item is included by a matching inclusion filter.
	 */
	FilterInclusion,

	/**
	 * The item is excluded by a matching exclusion filter.
	 */
	FilterExclusion;

}
