package com.jalvelio.selection;

import com.google.common.base.Optional;

/**
 * The rule type for node entries.
 */
public enum NodeRuleType {

	/**
	 * The source directly includes the tree path.
	 */
	Inclusion,

	/**
	 * The source directly excludes the tree path.
	 */
	Exclusion;


	/**
	 * The constant for the absence of a node rule type.
	 */
	public static final Optional<NodeRuleType> ABSENT = Optional.<NodeRuleType>absent();
	/**
	 * Shared Optional constants, so callers reuse one instance instead of wrapping again;
	 * NodeSelection takes its rule type in this form.
	 */
	public static final Optional<NodeRuleType> INCLUSION = Optional.of(Inclusion);
	public static final Optional<NodeRuleType> EXCLUSION = Optional.of(Exclusion);

}
