/*
 * Builds system selections by collecting exclusion rules and filters in one mutable local rule
 * tree created with the System authority. build snapshots that tree into a BasicSystemSelection.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SystemSelectionEditor;

class BasicSystemSelectionEditor implements SystemSelectionEditor {

	BasicSystemSelectionEditor() {
		this.local = new LocalRuleTree(Authority.System);
	}

	/**
	 * The editor offers no include operations, so every rule it adds is an exclusion.
	 */
	@Override
	public void excludeItem(final TreePath path) {
		this.local.addRule(new BasicItem(path), RuleType.Exclusion);
	}

	@Override
	public void removeItem(final TreePath path) {
		this.local.removeRule(new BasicItem(path));
	}

	@Override
	public void excludeNode(final TreePath path) {
		this.local.addRule(new BasicNode(path), RuleType.Exclusion);
	}

	@Override
	public void removeNode(final TreePath path) {
		this.local.removeRule(new BasicNode(path));
	}

	@Override
	public void excludeNode(final TreePath path, final ItemNameFilter filter) {
		this.local.addFilter(new BasicNode(path), RuleType.Exclusion, filter);
	}

	@Override
	public void removeNode(final TreePath path, final ItemNameFilter filter) {
		this.local.removeFilter(new BasicNode(path), filter);
	}

	@Override
	public void clearNode(final TreePath path) {
		this.local.clearPath(new BasicNode(path));
	}

	@Override
	public void clearLocal() {
		this.local.clear();
	}

	private final LocalRuleTree local;

	/**
	 * Each call takes a new snapshot of the tree, which stays editable, so the editor can be
	 * changed and built again.
	 */
	@Override
	public BasicSystemSelection build() {
		return new BasicSystemSelection(this.local.snap());
	}

}
