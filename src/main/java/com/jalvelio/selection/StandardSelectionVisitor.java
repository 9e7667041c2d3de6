/*
 * Receives the contents of a standard selection: global filters, item rules by path, and node
 * rules together with their inclusion and exclusion filters.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

public interface StandardSelectionVisitor {

	void visitGlobal(Filter filter);

	void visit(TreePath path, Optional<ItemRuleType> ruleType);

	void visitNode(
			TreePath path,
			Optional<NodeRuleType> ruleType,
			Iterable<ItemNameFilter> inclusionFilters,
			Iterable<ItemNameFilter> exclusionFilters);

	void leaveNode();

}
