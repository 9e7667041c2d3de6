/*
 * Answers global exclusion questions for tree items and nodes. A node is matched when any node
 * filter matches it or one of its ancestor paths. An item is matched when its parent node is
 * matched or any item filter matches it. A match returns the shared global selection passed in, so
 * the answer is absent when nothing matches or when that selection is absent. isIncluded wraps
 * these answers, traverse hands every filter to a visitor, and getRelativeSelection builds
 * catch-all rules for the subtree under an excluded node.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RegularExpressionPattern;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

class ImmutableGlobalRules implements InclusionCalculator {
	/**
	 * Null filter sets are accepted, and every method treats them as empty.
	 */
	public ImmutableGlobalRules(
			Optional<ItemSelection> itemFilterExclusionGlobal,
			Optional<NodeSelection> nodeFilterExclusionGlobal,
			ImmutableSet<ItemFilter> itemFilters,
			ImmutableSet<NodeFilter> nodeFilters) {
		super();
		this.itemFilterExclusionGlobal = itemFilterExclusionGlobal;
		this.nodeFilterExclusionGlobal = nodeFilterExclusionGlobal;
		this.itemFilters = itemFilters;
		this.nodeFilters = nodeFilters;
	}

	/**
	 * Returned unchanged as the state of any matched item; if it is absent, a match looks the same
	 * to callers as no match.
	 */
	private final Optional<ItemSelection> itemFilterExclusionGlobal;
	private final Optional<NodeSelection> nodeFilterExclusionGlobal;
	private final ImmutableSet<ItemFilter> itemFilters;
	private final ImmutableSet<NodeFilter> nodeFilters;
	
	public Optional<ItemSelection> getItemState(SelectionItem item) {
		Optional<TreePath> parentOptional = item.getPath().getParent();
		if (parentOptional.isPresent()) {
			// The parent is checked first, so items under a matched node are covered even when no
			// item filter matches them.
			Optional<NodeSelection> parentState = getNodeState(parentOptional.get());
			if (parentState.isPresent())
			return itemFilterExclusionGlobal;
		}
		if (itemFilters != null)
		for (ItemFilter filter : itemFilters) {
			if (filter.match(item))
				return itemFilterExclusionGlobal;
		}
		return Optional.absent();
	}

	public Optional<NodeSelection> getNodeState(TreePath path) {
		if (nodeFilters != null) {
			SelectionNode node = new SelectionNode(path);
			for (NodeFilter filter : nodeFilters) {
				// For a three-element path, each filter tests subPath(0, 1) and subPath(0, 2),
				// then the node itself; a one-element path goes straight to the node.
				int parentCount = path.getElementCount();
				for (int i = 1; i < parentCount; i++) {
					TreePath ancestor = path.subPath(0, i);
					if (filter.match(new SelectionNode(ancestor)))
						return nodeFilterExclusionGlobal;
				}
				if (filter.match(node))
					return nodeFilterExclusionGlobal;
			}
		}
		return Optional.absent();
	}
	
	public Optional<InclusionResult> isIncluded(SelectionItem item) {
		Optional<ItemSelection> itemState = getItemState(item);
		if (itemState.isPresent()) {
			InclusionResult result = itemState.get().isIncluded();
			// The global selections are expected only to exclude; with assertions disabled, any
			// other result is returned as is.
			assert result == InclusionResult.No;
			return Optional.of(result);
		}
		return Optional.absent();
	}
	public Optional<InclusionResult> isIncluded(BasicNode node) {
		Optional<NodeSelection> nodeState = getNodeState(node.getTreePath());
		if (nodeState.isPresent()) {
			InclusionResult result = nodeState.get().isIncluded();
			assert result == InclusionResult.No;
			return Optional.of(result);
		}
		return Optional.absent();
	}

	/**
	 * Item filters are visited before node filters, and the set's iteration order decides the
	 * order within each group.
	 */
	public void traverse(StandardSelectionVisitor visitor) {
		if (itemFilters!=null) {
			for (ItemFilter itemFilter : itemFilters) {
				visitor.visitGlobal(itemFilter);
			}
		}
		if (nodeFilters != null) {
			for (NodeFilter nodeFilter : nodeFilters) {
				visitor.visitGlobal(nodeFilter);
			}
		}
	}

	// Below an excluded node, every item and node is matched by the global exclusion rules.
	public Optional<ImmutableGlobalRules> getRelativeSelection(TreePath path) {
		Optional<NodeSelection> nodeState = getNodeState(path);
		// Only an Exclusion rule type leads to new rules; a match with no rule type or another
		// type gives absent.
		if (nodeState.isPresent() && (nodeState.get().getRuleType().isPresent() && nodeState.get().getRuleType().get()==NodeRuleType.Exclusion))
			return Optional.of(new ImmutableGlobalRules(itemFilterExclusionGlobal, nodeFilterExclusionGlobal, ImmutableSet.of((ItemFilter)new ItemNameFilter(new RegularExpressionPattern(".*",true))), ImmutableSet.of((NodeFilter)new NodeNameFilter(new RegularExpressionPattern(".*",true)))));
		return Optional.absent();
	}
	
}
