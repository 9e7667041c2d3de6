/*
 * Holds a mutable tree of rule nodes, each keyed by a BasicEntry, with one rule type and sets of
 * inclusion and exclusion filters per node. Public operations wrap a small action object and route
 * it down from this node. add creates any missing nodes on the way, while remove only follows
 * nodes that already exist and prunes those left empty on the way back up. Children and filter
 * sets are created lazily and set back to null when emptied, so null means empty, which the
 * pruning checks rely on. snap copies the whole subtree into an ImmutableLocalRuleNode.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LocalRuleNode {

	/**
	 * These actions hold no data, so one shared instance of each serves every call.
	 */
	private static final RuleTreeNodeAction UNSET_RULE_ACTION = new UnsetRuleAction();
	private static final RuleTreeNodeAction CLEAR_RULE_ACTION = new ClearRuleAction();

	private final RuleRepository rules;
	/**
	 * The entry this node stands for. Targets are compared with it, and the parent's children map
	 * uses it as the key.
	 */
	private final BasicEntry path;
	private RuleType ruleType = RuleType.None;
	private Set<ItemFilter> exclusionFilters;
	private Set<ItemFilter> inclusionFilters;
	/**
	 * Null until the first child is added. It goes back to null when the last child is pruned or
	 * the node is cleared.
	 */
	private Map<BasicEntry, LocalRuleNode> children;


	LocalRuleNode(RuleRepository rules, BasicEntry path) {
		if (rules == null) {
			throw new IllegalArgumentException("ruleRepository null");
		}
		if (path == null) {
			throw new IllegalArgumentException("path null");
		}
		this.rules = rules;
		this.path = path;
	}

	/**
	 * At pathIndex 0 the action is applied here if the target is this node; otherwise the call
	 * retries at index 1. At deeper steps the target is attached as a direct child when this node
	 * is its parent. Otherwise the call descends into the child keyed by path.sub(pathIndex),
	 * creating it when absent.
	 */
	private void add(BasicEntry path, int pathIndex, RuleTreeNodeAction action) {
		if (pathIndex == 0) {
			if (this.path.equals(path)) {
				action.apply(this);
			} else {
				add(path, pathIndex +1, action);
			}
			return;
		}


		// The target's parent must be present here, since Optional.get throws when it is absent.
		// When that parent is this node, the target is found or created among the children and
		// receives the action.
		if (this.path.equals(path.getParent().get())) {
			if (children == null) {
				children = new HashMap<>();
			}
			LocalRuleNode tree;
			if (children.containsKey(path)) {
				tree = children.get(path);
			} else {
				tree = new LocalRuleNode(rules, path);
				children.put(path, tree);
			}
			action.apply(tree);
			return;
		}

		BasicEntry parent = path.sub(pathIndex);
		if (children == null) {
			children = new HashMap<>();
		}
		LocalRuleNode tree;
		if (children.containsKey(parent)) {
			tree = children.get(parent);
		} else {
			tree = new LocalRuleNode(rules, parent);
			children.put(parent, tree);
		}
		// Recursion continues in the child with pathIndex + 1.
		tree.add(path, pathIndex + 1, action);
	}

	// Returns true when this node holds no rules, filters or children any more and can be dropped by its parent.
	private boolean remove(BasicEntry path, int pathIndex, RuleTreeNodeAction action) {
		// Target reached: apply the action, then report emptiness so the caller can unlink this
		// node.
		if (this.path.equals(path)) {
			action.apply(this);
			return ruleType == RuleType.None
					&& children == null
					&& exclusionFilters == null
					&& inclusionFilters == null;
		}
		// Unlike add, this never creates nodes. If a child on the way is missing, the call returns
		// false and leaves the tree unchanged.
		if (children == null) {
			return false;
		}
		BasicEntry parent = path.sub(pathIndex);
		if (!children.containsKey(parent)) {
			return false;
		}
		LocalRuleNode tree = children.get(parent);
		// A true result means the child is empty, so it is unlinked here. This node then reports
		// itself empty only if it has no children, no rule type and no filters left.
		boolean empty = tree.remove(path, pathIndex + 1, action);
		if (empty) {
			children.remove(parent);
			if (children.isEmpty()) {
				children = null;
				return ruleType == RuleType.None && exclusionFilters == null && inclusionFilters == null;
			}
		}
		return false;
	}

	private interface RuleTreeNodeAction {
		void apply(LocalRuleNode node);
	}

	private static class SetRuleAction implements RuleTreeNodeAction {
		private final RuleType rule;

		SetRuleAction(RuleType rule) {
			this.rule = rule;
		}

		@Override
		public void apply(LocalRuleNode node) {
			node.ruleType = rule;
		}
	}

	private static class UnsetRuleAction implements RuleTreeNodeAction {
		@Override
		public void apply(LocalRuleNode node) {
			node.ruleType = RuleType.None;
		}
	}
	private static class AddFilterRuleAction implements RuleTreeNodeAction {
		private final RuleType ruleType;
		private final ItemFilter filter;

		AddFilterRuleAction(RuleType ruleType, ItemFilter filter) {
			this.ruleType = ruleType;
			this.filter = filter;
		}

		@Override
		public void apply(LocalRuleNode node) {
			node.addFilter(ruleType, filter);
		}
	}

	/**
	 * Adding a filter under one rule type drops the same filter from the other set. So on any one
	 * node a filter sits in at most one of the two sets.
	 */
	private void addFilter(RuleType ruleType, ItemFilter filter) {
		if (ruleType == RuleType.Exclusion) {
			addExclusionFilter(filter);
			removeInclusionFilter(filter);
		}
		if (ruleType == RuleType.Inclusion) {
			addInclusionFilter(filter);
			removeExclusionFilter(filter);
		}
	}
	private void addExclusionFilter(ItemFilter filter) {
		if (exclusionFilters == null) {
			exclusionFilters = new HashSet<>();
		}
		exclusionFilters.add(filter);
	}

	private void removeExclusionFilter(ItemFilter filter) {
		if (exclusionFilters == null) {
			return;
		}
		// If nothing was removed there is nothing more to do. A set emptied by the removal is
		// replaced by null, so null keeps meaning empty.
		if (!exclusionFilters.remove(filter)) {
			return;
		}
		if (exclusionFilters.isEmpty()) {
			exclusionFilters = null;
		}
	}
	private void addInclusionFilter(ItemFilter filter) {
		if (inclusionFilters == null) {
			inclusionFilters = new HashSet<>();
		}
		inclusionFilters.add(filter);
	}

	private void removeInclusionFilter(ItemFilter filter) {
		if (inclusionFilters == null) {
			return;
		}
		if (!inclusionFilters.remove(filter)) {
			return;
		}
		if (inclusionFilters.isEmpty()) {
			inclusionFilters = null;
		}
	}

	private static class RemoveFilterRuleAction implements RuleTreeNodeAction {
		private final ItemFilter filter;

		RemoveFilterRuleAction(ItemFilter filter) {
			this.filter = filter;
		}

		@Override
		public void apply(LocalRuleNode node) {
			node.removeExclusionFilter(filter);
			node.removeInclusionFilter(filter);
		}
	}

	private static class ClearRuleAction implements RuleTreeNodeAction {
		@Override
		public void apply(LocalRuleNode node) {
			node.ruleType = RuleType.None;
			// Clearing drops the whole subtree below this node along with its own rule and
			// filters. remove then sees the node as empty and prunes it.
			node.children = null;
			node.exclusionFilters = null;
			node.inclusionFilters = null;
		}
	}

	void addRule(BasicEntry path, RuleType rule) {
		// None is rejected because it is the unset state; removeRule is the way back to it.
		if (rule == RuleType.None) {
			throw new IllegalArgumentException("ruleType none not allowed");
		}
		SetRuleAction action = new SetRuleAction(rule);
		add(path, 0, action);
	}

	boolean removeRule(BasicEntry path) {
		// Removal starts at index 1 because remove checks for a match on this node itself, with no
		// index-0 step as add has.
		return remove(path, 1, UNSET_RULE_ACTION);
	}

	void addFilter(BasicEntry path, RuleType rule, ItemFilter filter) {
		if (rule == RuleType.None) {
			throw new IllegalArgumentException("ruleType none not allowed");
		}
		add(path, 0, new AddFilterRuleAction(rule, filter));
	}

	boolean removeFilter(BasicEntry path, ItemFilter filter) {
		return remove(path, 1, new RemoveFilterRuleAction(filter));
	}

	boolean clearPath(BasicEntry path) {
		return remove(path, 1, CLEAR_RULE_ACTION);
	}

	/**
	 * Children are snapped recursively and sorted with BasicEntryNaturalOrderComparator. Null
	 * fields stay null in the snapshot rather than becoming empty collections.
	 */
	public ImmutableLocalRuleNode snap() {
		ImmutableSet<ItemFilter> exclusionFilters = this.exclusionFilters == null ? null : ImmutableSet.copyOf(this.exclusionFilters);
		ImmutableSet<ItemFilter> inclusionFilters = this.inclusionFilters == null ? null : ImmutableSet.copyOf(this.inclusionFilters);
		ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children;
		if (this.children == null) {
			children = null;
		} else {
			ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder =
					ImmutableSortedMap.orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
			for (Map.Entry<BasicEntry, LocalRuleNode> child : this.children.entrySet()) {
				builder.put(child.getKey(), child.getValue().snap());
			}
			children = builder.build();
		}

		return new ImmutableLocalRuleNode(rules, path, ruleType, exclusionFilters, inclusionFilters, children);
	}
}
