/*
 * Answers selection queries for system-authority rules from a single immutable local rule tree,
 * with no global filters. Every state lookup, inclusion check and rule specification is passed
 * straight to that tree. Traversal wraps the caller's SystemSelectionVisitor in an adapter so the
 * tree's standard traversal can drive it. getRelativeSelection builds a new system selection over
 * the tree re-rooted at the given path.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.SystemSelection;
import com.jalvelio.selection.SystemSelectionVisitor;
import com.google.common.base.Optional;

class BasicSystemSelection implements SystemSelection, InclusionCalculator {

    BasicSystemSelection(final ImmutableLocalRuleTree local) {
        this.local = local;
    }

    private final ImmutableLocalRuleTree local;

    public Optional<ItemSelection> getSelectionState(final SelectionItem item) {
        return this.local.getItemState(item);
    }

    public Optional<NodeSelection> getSelectionState(final SelectionNode node) {
        return this.local.getNodeState(node.getPath());
    }

    @Override
    public void traverse(final SystemSelectionVisitor visitor) {
        this.local.traverse(new SystemToStandardSelectionVisitorAdapter(visitor));
    }

    @Override
    public RuleSpecification getItemRuleSpecification(TreePath path) {
        return this.local.getItemRuleSpecification(path);
    }

    @Override
    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        return this.local.getNodeRuleSpecification(path);
    }

    /**
     * Bridges the standard visitor interface to the system one. Item and leave calls pass straight
     * through, node visits drop the inclusion filters, and global filter visits are rejected.
     */
    static class SystemToStandardSelectionVisitorAdapter implements StandardSelectionVisitor {

        SystemToStandardSelectionVisitorAdapter(final SystemSelectionVisitor visitor) {
            this.visitor = visitor;
        }

        @Override
        public void visitGlobal(final Filter exclusionFilter) {
            // A system selection holds no global rules, so reaching here throws
            // UnsupportedOperationException and aborts the traversal.
            throw new UnsupportedOperationException("system does not support global filters");
        }

        @Override
        public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
            this.visitor.visit(path, ruleType);
        }

        @Override
        public void visitNode(TreePath path, Optional<NodeRuleType> ruleType,
                Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters) {
            // Only the exclusion filters are forwarded, because the system visitor's visitNode has
            // no parameter for inclusion filters.
            this.visitor.visitNode(path, ruleType, exclusionFilters);
        }

        @Override
        public void leaveNode() {
            this.visitor.leaveNode();
        }

        private final SystemSelectionVisitor visitor;

    }

    @Override
    public SystemSelection getRelativeSelection(final TreePath path) {
        // There is no global part to narrow here, so only the local inclusion root for the path is
        // taken.
        final ImmutableLocalRuleNode relativeLocalRuleNode = this.local.getRelativeInclusionRoot(path);
        return new BasicSystemSelection(new ImmutableRelativeLocalRuleTree(relativeLocalRuleNode) );
    }

    @Override
    public Optional<InclusionResult> isIncluded(final SelectionItem item) {
        return local.isIncluded(item);
    }

    @Override
    public Optional<InclusionResult> isIncluded(final BasicNode path) {
        return local.isIncluded(path);
    }

}
