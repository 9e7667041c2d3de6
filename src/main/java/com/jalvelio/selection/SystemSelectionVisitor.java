package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

public interface SystemSelectionVisitor {


	// visits an item path with its rule type
	void visit(TreePath path, Optional<ItemRuleType> ruleType);


	/**
	 * Receives a single filter list per node, unlike the separate inclusion and exclusion lists in
	 * StandardSelectionVisitor.
	 */
	void visitNode(TreePath path, Optional<NodeRuleType> ruleType,
	               Iterable<ItemNameFilter> filters);


	void leaveNode();

}
