/*
 * Holds an immutable item selection state made of three required parts: the authority that set it,
 * the kind of rule that applied, and where that rule came from. The inclusion answer depends on
 * the rule type alone, so it is only ever Yes or No and never Maybe. Authority and source do not
 * change that answer, but they do take part in equality and hashing.
 */
package com.jalvelio.selection;

public class ItemSelection implements SelectionState {

	private final Authority authority;

	private final ItemRuleType ruleType;

	private final ItemRuleSource ruleSource;


	/**
	 * A null for any argument throws IllegalArgumentException before any field is assigned.
	 */
	public ItemSelection(Authority authority, ItemRuleType ruleType, ItemRuleSource ruleSource) {

		if (authority == null) {
			throw new IllegalArgumentException("authority null");
		}

		if (ruleType == null) {
			throw new IllegalArgumentException("ruleType null");
		}

		if (ruleSource == null) {
			throw new IllegalArgumentException("ruleSource null");
		}

		this.ruleType = ruleType;
		this.ruleSource = ruleSource;
		this.authority = authority;
	}


	@Override
	public Authority getAuthority() {
		return authority;
	}

	public ItemRuleType getRuleType() {
		return ruleType;
	}

	public ItemRuleSource getRuleSource() {
		return ruleSource;
	}

	@Override
	public InclusionResult isIncluded() {
		// Inclusion and FilterInclusion give Yes; Exclusion and FilterExclusion give No.
		return (ItemRuleType.Inclusion == ruleType) || (ItemRuleType.FilterInclusion == ruleType) ? InclusionResult.Yes : InclusionResult.No;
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

			ItemSelection that = (ItemSelection) o;

			// All three enum fields are compared by identity, which keeps this consistent with
			// hashCode.
			if (authority != that.authority) {
				return false;
			}
			if (ruleType != that.ruleType) {
				return false;
			}

			if (ruleSource != that.ruleSource) {
				return false;
			}

			return true;

		}

	}

	@Override
	public int hashCode() {
		int result = authority.hashCode();
		result = 31 * result + ruleType.hashCode();
		result = 31 * result + ruleSource.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "ItemSelection{" +
				"authority=" + authority +
				", ruleType=" + ruleType +
				", ruleSource=" + ruleSource +
				'}';
	}

}
