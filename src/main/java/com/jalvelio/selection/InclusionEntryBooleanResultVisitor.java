/*
 * Computes a boolean from an inclusion item or node, one overload for each.
 */
package com.jalvelio.selection;

public interface InclusionEntryBooleanResultVisitor {

	boolean visit(InclusionItem item);

	boolean visit(InclusionNode node);

}
