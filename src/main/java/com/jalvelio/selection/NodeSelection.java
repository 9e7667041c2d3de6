package com.jalvelio.selection;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * The implied selection state of a node.
 */
public class NodeSelection implements SelectionState {

	private final Authority authority;


	// the node rule type; inclusion or exclusion; absent if there is no rule on the node
	private final Optional<NodeRuleType> ruleType;


	// inclusion filters exist
	private final boolean filterInclusion;


	// exclusion filters exist
	private final boolean filterExclusion;


	// inclusion rules exist for the node or below it
	private final boolean childInclusion;

	
	// exclusion rules exist for the node or below it
	private final boolean childExclusion;


	// the rules result from global rules
	private final boolean global;


	// the inclusion state
	private final InclusionResult included;


	/**
	 * All flags are stored as given. A null argument throws NullPointerException, and a broken
	 * consistency rule throws IllegalArgumentException.
	 */
	public NodeSelection(
			Authority authority,
			Optional<NodeRuleType> ruleType,
			boolean filterInclusion,
			boolean filterExclusion,
			boolean childInclusion,
			boolean childExclusion,
			boolean global,
			InclusionResult included) {

		// For example, ruleType Inclusion or filterInclusion true requires childInclusion true,
		// and with childInclusion false both must be off. The same holds for exclusions.
		Preconditions.checkNotNull(authority);
		Preconditions.checkNotNull(ruleType);
		Preconditions.checkNotNull(included);

		// inclusion rules imply flags for its children
		Preconditions.checkArgument(
				childInclusion || (!filterInclusion && (!ruleType.isPresent() || (ruleType.get() != NodeRuleType.Inclusion))),
				"child inclusion false");

		// exclusion rules imply flags for its children
		Preconditions.checkArgument(
				childExclusion || (!filterExclusion && (!ruleType.isPresent() || (ruleType.get() != NodeRuleType.Exclusion))),
				"child exclusion false");

		// if child flags and no rule type at current node -> could be included or maybe
		if (!ruleType.isPresent() && childInclusion) {
			// Only No is rejected, and only when the node has no rule of its own. With ruleType
			// Exclusion this check is skipped, so an excluded node may still report child
			// inclusions.
			Preconditions.checkArgument(
					(included != InclusionResult.No),
					"included no");
		}

		this.authority = authority;
		this.ruleType = ruleType;
		this.included = included;
		this.filterInclusion = filterInclusion;
		this.filterExclusion = filterExclusion;
		this.childInclusion = childInclusion;
		this.childExclusion = childExclusion;
		this.global = global;

	}


	@Override
	public Authority getAuthority() {
		return authority;
	}

	public Optional<NodeRuleType> getRuleType() {
		return ruleType;
	}

	public boolean hasChildInclusion() {
		return childInclusion;
	}

	public boolean hasChildExclusion() {
		return childExclusion;
	}

	public boolean hasFilterInclusion() {
		return filterInclusion;
	}

	public boolean hasFilterExclusion() {
		return filterExclusion;
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * Returned as passed to the constructor; it is not derived from the flags.
	 */
	@Override
	public InclusionResult isIncluded() {
		return included;
	}


	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}
		else if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		else {

			NodeSelection that = (NodeSelection) o;

			// Every field takes part, so two states that differ only in authority or in the global
			// flag are unequal.
			if (childExclusion != that.childExclusion) {
				return false;
			}
			if (childInclusion != that.childInclusion) {
				return false;
			}

			if (filterExclusion != that.filterExclusion) {
				return false;
			}
			if (filterInclusion != that.filterInclusion) {
				return false;
			}

			if (global != that.global) {
				return false;
			}

			if (authority != that.authority) {
				return false;
			}
			if (included != that.included) {
				return false;
			}
			// Optional equality compares the contained rule type; two absent values are equal.
			if (!ruleType.equals(that.ruleType)) {
				return false;
			}

			return true;

		}

	}


	@Override
	public int hashCode() {
		// Enum hash codes are identity based, so this value can change between JVM runs.
		int result = authority.hashCode();
		result = 31 * result + ruleType.hashCode();
		result = 31 * result + (filterInclusion ? 1 : 0);
		result = 31 * result + (filterExclusion ? 1 : 0);
		result = 31 * result + (childInclusion ? 1 : 0);
		result = 31 * result + (childExclusion ? 1 : 0);
		result = 31 * result + (global ? 1 : 0);
		result = 31 * result + included.hashCode();
		return result;
	}


	@Override
	public String toString() {
		return "NodeSelection{" +
				"authority=" + authority +
				", ruleType=" + ruleType +
				", filterInclusion=" + filterInclusion +
				", filterExclusion=" + filterExclusion +
				", childInclusion=" + childInclusion +
				", childExclusion=" + childExclusion +
				", global=" + global +
				", included=" + included +
				'}';
	}

}
