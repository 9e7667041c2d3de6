/*
 * Common contract for items and nodes addressed by a TreePath: name, parent, root, prefix and
 * relative copies, plus void, int and generic visitor dispatch.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.google.common.base.Optional;

interface BasicEntry {
    String getName();

    TreePath getTreePath();

    Optional<BasicNode> getParent();

    BasicNode getRoot();

    BasicEntry sub(int offset);

    void accept(BasicEntryVisitor visitor);

    int accept(BasicEntryIntegerResultVisitor visitor);

    <T> T accept(BasicEntryObjectResultVisitor<T> visitor);

    BasicEntry copyRelative(int offset);
}
