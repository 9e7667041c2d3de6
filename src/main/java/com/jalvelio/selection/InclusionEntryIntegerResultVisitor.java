/*
 * Computes an int from an inclusion item or node, one overload for each.
 */
package com.jalvelio.selection;

public interface InclusionEntryIntegerResultVisitor {

	int visit(InclusionItem item);

	int visit(InclusionNode node);

}
