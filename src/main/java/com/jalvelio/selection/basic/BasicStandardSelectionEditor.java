/*
 * Collects selection edits in two mutable stores: a local rule tree for per-path item and node
 * rules, and a global rule set for filters that apply everywhere. Both stores are created with the
 * authority passed in by the subclass. Each edit wraps the tree path as a BasicItem or BasicNode
 * and forwards it to the matching store. Subclasses call snapLocal and snapGlobal to turn the
 * current state into immutable rule sets when building a selection.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;

abstract class BasicStandardSelectionEditor implements StandardSelectionEditor {

	protected BasicStandardSelectionEditor( final Authority authority ){
		this.local = new LocalRuleTree( authority );
		this.global = new GlobalRules( authority );
	}

	@Override
	public void includeItem(final TreePath path) {
		this.local.addRule( new BasicItem(path), RuleType.Inclusion );
	}

	@Override
	public void excludeItem(final TreePath path) {
		this.local.addRule( new BasicItem(path), RuleType.Exclusion );
	}

	@Override
	public void removeItem(final TreePath path) {
		this.local.removeRule( new BasicItem(path) );
	}

	@Override
	public void includeNode(final TreePath path) {
		this.local.addRule( new BasicNode(path), RuleType.Inclusion );
	}

	@Override
	public void excludeNode(final TreePath path) {
		this.local.addRule( new BasicNode(path), RuleType.Exclusion );
	}

	@Override
	public void removeNode(final TreePath path) {
		this.local.removeRule( new BasicNode(path) );
	}

	/**
	 * Name filters are stored against the node path together with the rule type, rather than as a
	 * plain node rule.
	 */
	@Override
	public void includeNode(final TreePath path, final ItemNameFilter filter) {
		this.local.addFilter( new BasicNode(path), RuleType.Inclusion, filter );
	}

	@Override
	public void excludeNode(final TreePath path, final ItemNameFilter filter) {
		this.local.addFilter( new BasicNode(path), RuleType.Exclusion, filter );
	}

	/**
	 * Accepts any ItemFilter, although ItemNameFilter is the only filter type this editor can add
	 * to a node.
	 */
	@Override
	public void removeNode(final TreePath path, final ItemFilter filter) {
		this.local.removeFilter( new BasicNode(path), filter );
	}

	@Override
	public void clearNode(final TreePath path) {
		this.local.clearPath( new BasicNode(path) );
	}

	@Override
	public void clearLocal() {
		this.local.clear();
	}

	/**
	 * Global edits only exclude. GlobalRules.addFilter throws IllegalArgumentException for an item
	 * filter that is not recursive.
	 */
	@Override
	public void excludeGlobalItem(final ItemNameFilter filter) {
		this.global.addFilter(filter);
	}

	@Override
	public void excludeGlobalItem(final ItemTimeFilter filter) {
		this.global.addFilter(filter);
	}

	@Override
	public void removeGlobalItem(final ItemFilter filter) {
		this.global.removeFilter(filter);
	}

	@Override
	public void excludeGlobalNode(final NodeNameFilter filter) {
		this.global.addFilter(filter);
	}

	@Override
	public void removeGlobalNode(final NodeFilter filter) {
		this.global.removeFilter(filter);
	}

	@Override
	public void clearGlobal() {
		this.global.clear();
	}

	private final LocalRuleTree local;
	private final GlobalRules global;

	/**
	 * A new snapshot is taken on each call; subclass build methods call both this and snapGlobal
	 * to form one selection.
	 */
	public ImmutableLocalRuleTree snapLocal() {
		return this.local.snap();
	}

	public ImmutableGlobalRules snapGlobal() {
		return this.global.snap();
	}

}
