/*
 * Declares the read-only queries on an immutable rule tree: item and node selection state, child
 * exclusion and inclusion checks, rule specifications by path, visitor traversal, listing
 * inclusion roots, and building a rebased node at a path.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;

interface ImmutableLocalRuleTree extends InclusionCalculator {
    Optional<ItemSelection> getItemState(SelectionItem item);

    Optional<NodeSelection> getNodeState(TreePath path);

    boolean hasChildExclusion(TreePath path);

    boolean hasChildInclusion(TreePath path);

    void traverse(StandardSelectionVisitor visitor);

    RuleSpecification getItemRuleSpecification(TreePath path);

    RuleSpecification getNodeRuleSpecification(TreePath path);

    Iterable<InclusionEntry> listInclusionRoots();

    /**
     * The result is an ImmutableLocalRuleNode, so it offers the same queries relative to the given
     * path.
     */
    ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path);
}
