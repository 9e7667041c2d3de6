package com.jalvelio.selection;

/**
 * The rule specification delivered by a node rule.
 */
public interface RuleSpecification {

	/**
	 * Returns whether or not the rule includes any element of the path.
	 *
	 * @return Whether or not an inclusion exists.
	 */
	boolean hasInclusion();

	/**
	 * Returns whether an inclusion might match a tree path by filters.
	 *
	 * @param filter The filter to match; not {@code null}.
	 * @return {@code true} if an inclusion might match; {@code false} if for sure no inclusion matches.
	 */
	boolean hasInclusion(ItemFilter filter);

	/**
	 * Returns whether or not the rule excludes any element of the path.
	 *
	 * @return Whether or not an exclusion exists.
	 */
	boolean hasExclusion();

	/**
	 * Returns whether an exclusion might match a tree path by filters.
	 *
	 * @param filter The filter to match; not {@code null}.
	 * @return {@code true} if an exclusion might match; {@code false} if for sure no exclusion matches.
	 */
	boolean hasExclusion(ItemFilter filter);

}
