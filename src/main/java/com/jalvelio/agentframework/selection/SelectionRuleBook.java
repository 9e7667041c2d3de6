package com.jalvelio.agentframework.selection;

import com.jalvelio.util.file.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The rules applying below a node, in priority order: the first rule matching a descendant decides its selection.
 */
public class SelectionRuleBook {

	private final SelectionNode owner;

	private final List<SelectionRule> rules;

	/**
	 * @param owner the node below which the rules apply
	 * @param rules the rules (may be null)
	 */
	public SelectionRuleBook(SelectionNode owner, List<SelectionRule> rules) {
		this.owner = owner;
		this.rules = rules != null ? new ArrayList<SelectionRule>(rules) : new ArrayList<SelectionRule>(0);
		Collections.sort(this.rules, SelectionRule.PRIORITY_COMPARATOR);
	}

	/**
	 * @return a modifiable copy of the selection flags of the first rule matching the node (which must lie below the
	 *         owner), or null
	 */
	public Set<NodeFlag> apply(SelectionNode node) {
		if (node == null || !isBelowOwner(node)) {
			return null;
		}
		for (SelectionRule rule : rules) {
			Set<NodeFlag> flags = rule.apply(node);
			if (flags != null && (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED))) {
				return copy(flags);
			}
		}
		return null;
	}

	/**
	 * @return a modifiable copy of the selection flags of the first file rule matching the listed file, or null
	 */
	public Set<NodeFlag> apply(FileInfo file) {
		return file != null ? apply(file.getFile()) : null;
	}

	Set<NodeFlag> apply(File file) {
		for (SelectionRule rule : rules) {
			if (rule instanceof FileSelectionRule && ((FileSelectionRule) rule).getFileFilter().accept(file)) {
				return copy(rule.getSelectionFlags());
			}
		}
		return null;
	}

	private boolean isBelowOwner(SelectionNode node) {
		for (SelectionNode p = node.getParent(); p != null; p = p.getParent()) {
			if (p == owner) {
				return true;
			}
		}
		return owner == null;
	}

	private static Set<NodeFlag> copy(Set<NodeFlag> flags) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		result.addAll(flags);
		return result;
	}
}
