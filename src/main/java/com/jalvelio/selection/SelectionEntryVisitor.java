/*
 * Handles a selection item or node, with the overload chosen by the entry's accept.
 */
package com.jalvelio.selection;

public interface SelectionEntryVisitor {

	void visit(SelectionItem item);

	void visit(SelectionNode node);

}
