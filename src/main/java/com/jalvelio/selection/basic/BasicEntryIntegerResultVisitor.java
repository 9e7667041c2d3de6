/*
 * Visitor returning an int, chosen per entry kind: item or node.
 */
package com.jalvelio.selection.basic;

interface BasicEntryIntegerResultVisitor {
    int visit(BasicItem item);

    int visit(BasicNode node);
}
