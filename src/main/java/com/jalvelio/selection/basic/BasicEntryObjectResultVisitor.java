/*
 * Visitor returning a value of type T for an item or a node.
 */
package com.jalvelio.selection.basic;

interface BasicEntryObjectResultVisitor<T> {
    T visit(BasicItem item);

    T visit(BasicNode node);
}
