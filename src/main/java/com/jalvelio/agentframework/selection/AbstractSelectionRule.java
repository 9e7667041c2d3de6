/*
 * Base for selection rules, giving equality by concrete class, name and custom rule, and inclusive
 * or exclusive variants. getInclusiveRule and getExclusiveRule go through withSelection, which
 * returns the rule itself when its flags already carry the wanted selection. Otherwise it wraps
 * the rule in a ModeRule that matches the same nodes but reports the flags switchSelection
 * produces.
 */
package com.jalvelio.agentframework.selection;

import com.google.common.base.Objects;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base of selection rules: equality by kind, name and custom definition, and the inclusive / exclusive variants.
 */
public abstract class AbstractSelectionRule implements SelectionRule {

	private static final long serialVersionUID = 1L;

	public AbstractSelectionRule() {
	}

	@Override
	public String getCustomRule() {
		// With no custom rule, equality reduces to class and name.
		return null;
	}

	@Override
	public SelectionRule getInclusiveRule() {
		return withSelection(NodeFlag.INCLUDED);
	}

	@Override
	public SelectionRule getExclusiveRule() {
		return withSelection(NodeFlag.EXCLUDED);
	}

	/**
	 * @return this rule if it already selects so, else a rule matching the same nodes with the other selection
	 */
	protected SelectionRule withSelection(NodeFlag selection) {
		Set<NodeFlag> flags = getSelectionFlags();
		if (flags != null && flags.contains(selection)) {
			return this;
		}
		// Subclasses may override this to copy themselves instead, as the file rules do.
		return new ModeRule(this, switchSelection(flags, selection));
	}

	/**
	 * @return a copy of the flags with {@code selection} in place of INCLUDED / EXCLUDED
	 */
	protected static Set<NodeFlag> switchSelection(Set<NodeFlag> flags, NodeFlag selection) {
		// Always builds a new set, so the input is untouched. Example: the other flags plus
		// INCLUDED, with EXCLUDED asked, give the other flags plus EXCLUDED; null flags give just
		// the selection.
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (flags != null) {
			result.addAll(flags);
		}
		result.remove(NodeFlag.INCLUDED);
		result.remove(NodeFlag.EXCLUDED);
		result.add(selection);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		SelectionRule that = (SelectionRule) o;
		return Objects.equal(getName(), that.getName()) && Objects.equal(getCustomRule(), that.getCustomRule());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getClass().getName(), getName(), getCustomRule());
	}

	@Override
	public String toString() {
		Set<NodeFlag> flags = getSelectionFlags();
		return (flags != null && flags.contains(NodeFlag.EXCLUDED) ? "Exclude " : "Include ") + getName();
	}

	/**
	 * A rule matching what another rule matches, with other selection flags.
	 */
	private static final class ModeRule extends AbstractSelectionRule {

		private static final long serialVersionUID = 1L;

		private final SelectionRule rule;

		private final Set<NodeFlag> flags;

		ModeRule(SelectionRule rule, Set<NodeFlag> flags) {
			// Unwrapping means that switching twice still wraps the base rule once, not a chain.
			this.rule = rule instanceof ModeRule ? ((ModeRule) rule).rule : rule;
			this.flags = flags;
		}

		@Override
		public String getName() {
			return rule.getName();
		}

		@Override
		public String getDefinition() {
			return rule.getDefinition();
		}

		@Override
		public String getCustomRule() {
			return rule.getCustomRule();
		}

		@Override
		public Set<NodeFlag> getSelectionFlags() {
			return flags;
		}

		@Override
		public int getPriority() {
			return rule.getPriority();
		}

		@Override
		public boolean isHidden() {
			return rule.isHidden();
		}

		@Override
		public Set<NodeFlag> apply(SelectionNode node) {
			// A fresh copy each time, so callers that change the returned set leave this rule's
			// flags intact.
			return rule.apply(node) != null ? EnumSet.copyOf(flags) : null;
		}

		@Override
		public boolean equals(Object o) {
			// Only the inner rule and whether EXCLUDED is set count here, and other flags are
			// ignored; hashCode adds 1 for exclusive to stay consistent.
			return o instanceof ModeRule && rule.equals(((ModeRule) o).rule)
					&& flags.contains(NodeFlag.EXCLUDED) == ((ModeRule) o).flags.contains(NodeFlag.EXCLUDED);
		}

		@Override
		public int hashCode() {
			return rule.hashCode() + (flags.contains(NodeFlag.EXCLUDED) ? 1 : 0);
		}
	}
}
