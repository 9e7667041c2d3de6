/*
 * Wraps one ImmutableLocalRuleNode so that callers can query it with paths relative to that node.
 * Each path-taking query puts root.getPath() in front of the argument and rebuilds the key before
 * delegating to the node. A SelectionItem keeps its last-modified value. Other paths become a
 * BasicNode or a BasicItem. traverse, listInclusionRoots and getRelativeInclusionRoot do not add
 * that prefix.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;

class ImmutableRelativeLocalRuleTree implements ImmutableLocalRuleTree {

    private final ImmutableLocalRuleNode root;

    public ImmutableRelativeLocalRuleTree(ImmutableLocalRuleNode root) {
        this.root = root;
    }

    @Override
    public Optional<ItemSelection> getItemState(SelectionItem item) {
        // The item is rebuilt so the node receives the combined path. Its last-modified value is
        // carried over unchanged.
        return root.getItemState(new SelectionItem(root.getPath().append(item.getPath()), item.getLastModified()));
    }

    @Override
    public Optional<NodeSelection> getNodeState(TreePath path) {
        return root.getNodeState(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public boolean hasChildExclusion(TreePath path) {
        return root.hasChildExclusion(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public boolean hasChildInclusion(TreePath path) {
        return root.hasChildInclusion(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public void traverse(StandardSelectionVisitor visitor) {
        root.traverse(visitor);
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        return root.isIncluded(new SelectionItem(root.getPath().append(item.getPath()), item.getLastModified()));
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        return root.isIncluded(new BasicNode(root.getPath().append(path.getTreePath())));
    }

    @Override
    public RuleSpecification getItemRuleSpecification(TreePath path) {
        // Uses a BasicItem key, where getNodeRuleSpecification uses a BasicNode for the same
        // combined path.
        return root.getItemRuleSpecification(new BasicItem(root.getPath().append(path)));
    }

    @Override
    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        return root.getNodeRuleSpecification(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        return root.listInclusionRoots();
    }

    @Override
    public ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path) {
        // The path is passed on as given, without the root prefix that the other queries add.
        return root.getRelativeRoot(path);
    }
}
