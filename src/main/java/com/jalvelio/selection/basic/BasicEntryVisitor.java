/*
 * Visitor with no result, called back with the concrete item or node.
 */
package com.jalvelio.selection.basic;

interface BasicEntryVisitor {
    void visit(BasicItem item);

    void visit(BasicNode node);
}
