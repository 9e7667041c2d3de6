/*
 * Handles an inclusion item or node and returns no result.
 */
package com.jalvelio.selection;

public interface InclusionEntryVisitor {

	void visit(InclusionItem item);

	void visit(InclusionNode node);

}
