/*
 * Receives item-name, item-time and node-name filters, each through its own overload.
 */
package com.jalvelio.selection;

public interface FilterVisitor {

	void visit(ItemNameFilter filter);

	void visit(ItemTimeFilter filter);

	void visit(NodeNameFilter filter);

}
