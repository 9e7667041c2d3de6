/*
 * Keeps a forest of LocalRuleNode trees, one per root of the paths it is given, all sharing one
 * RuleRepository built from the authority. Each edit finds or creates the tree for path.getRoot()
 * and delegates to it. A tree that reports itself empty after a removal is dropped from the map.
 * snap turns every tree into an immutable node, keyed and sorted by the root's TreePath, inside
 * one ImmutableAbsoluteLocalRuleTree.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemFilter;
import com.google.common.collect.ImmutableSortedMap;

import java.util.HashMap;
import java.util.Map;

class LocalRuleTree {

	private final RuleRepository rules;
	private final Map<BasicNode, LocalRuleNode> roots;

	LocalRuleTree(Authority authority) {
		this.rules = new RuleRepository(authority);
		this.roots = new HashMap<>();
	}

	private LocalRuleNode getOrAddNodeForPath(BasicEntry path) {
		LocalRuleNode node;
		BasicNode root = path.getRoot();
		if (roots.containsKey(root)) {
			node = roots.get(root);
		} else {
			node = new LocalRuleNode(rules, root);
			roots.put(root, node);
		}
		return node;
	}

	public void addRule(BasicEntry path, RuleType rule) {
		LocalRuleNode node = getOrAddNodeForPath(path);
		node.addRule(path, rule);
	}

	public void removeRule(BasicEntry path) {
		LocalRuleNode node =  getOrAddNodeForPath(path);
		// True only when the whole tree under this root became empty; the root entry is then
		// unlinked.
		if (node.removeRule(path)) {
			roots.remove(path.getRoot());
		}
	}

	public void addFilter(BasicEntry path, RuleType ruleType, ItemFilter filter) {
		LocalRuleNode node = getOrAddNodeForPath(path);
		node.addFilter(path, ruleType, filter);
	}

	public void removeFilter(BasicEntry path, ItemFilter filter) {
		LocalRuleNode node = getOrAddNodeForPath(path);
		if (node.removeFilter(path, filter)) {
			roots.remove(path.getRoot());
		}
	}

	public void clearPath(BasicEntry path) {
		LocalRuleNode node = getOrAddNodeForPath(path);
		if (node.clearPath(path)) {
			roots.remove(path.getRoot());
		}
	}



	public ImmutableLocalRuleTree snap() {
		ImmutableSortedMap.Builder<TreePath, ImmutableLocalRuleNode> immutableRoots = ImmutableSortedMap.naturalOrder();
		for (Map.Entry<BasicNode, LocalRuleNode> entry : roots.entrySet()) {
			immutableRoots.put(entry.getKey().getTreePath(), entry.getValue().snap());
		}

		return new ImmutableAbsoluteLocalRuleTree(rules, immutableRoots.build());
	}

	public void clear() {
		roots.clear();
	}
}
