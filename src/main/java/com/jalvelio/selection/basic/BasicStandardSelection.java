/*
 * Answers selection queries from two immutable rule sets: the global filter rules are asked first,
 * and the local rule tree answers only when the global rules give no result. State lookups and
 * inclusion checks both follow this global-then-local order, and traversal visits the global rules
 * before the local tree. Child inclusion and exclusion checks, rule specifications and inclusion
 * roots come from the local tree alone. Subclasses supply createRelativeSelection, which
 * getRelativeSelection uses to build a narrowed selection of the same concrete type.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;

abstract class BasicStandardSelection implements InclusionCalculator {

    private final ImmutableLocalRuleTree local;
    private final ImmutableGlobalRules global;

    protected BasicStandardSelection(final ImmutableLocalRuleTree local, final ImmutableGlobalRules global) {
        this.local = local;
        this.global = global;
    }
    
    /**
     * Factory hook so that getRelativeSelection returns the subclass type; BasicUserSelection, for
     * instance, returns a new BasicUserSelection.
     */
    protected abstract BasicStandardSelection createRelativeSelection( final ImmutableLocalRuleTree relativeLocal, final ImmutableGlobalRules relativeGlobal );
    
    public BasicStandardSelection getRelativeSelection( TreePath path ){
        final ImmutableLocalRuleNode relativeInclusionRoot = this.local.getRelativeInclusionRoot( path );
        final Optional<ImmutableGlobalRules> relativeGlobal = this.global.getRelativeSelection( path );
        // When the global rules have no relative form for this path, the full global rule set is
        // kept unchanged, so global filters still apply to the narrowed selection. The local tree
        // is re-rooted at the path's inclusion root in both branches.
        if( relativeGlobal.isPresent() ){
            return createRelativeSelection( new ImmutableRelativeLocalRuleTree( relativeInclusionRoot ), relativeGlobal.get() );
        }
        else{
            return createRelativeSelection( new ImmutableRelativeLocalRuleTree( relativeInclusionRoot ), global );
        }
    }

    public Optional<ItemSelection> getSelectionState(final SelectionItem item) {
        final Optional<ItemSelection> globalItemState = this.global.getItemState(item);
        if (globalItemState.isPresent()) {
            return globalItemState;
        } else {
            return this.local.getItemState(item);
        }
    }

    /**
     * Both rule sets index node state by tree path, so the node is reduced to its path once and
     * that path is passed to each.
     */
    public Optional<NodeSelection> getSelectionState(final SelectionNode node) {
        final TreePath path = node.getPath();
        final Optional<NodeSelection> globalNodeState = this.global.getNodeState(path);
        if (globalNodeState.isPresent()) {
            return globalNodeState;
        } else {
            return this.local.getNodeState(path);
        }
    }

    public void traverse(final StandardSelectionVisitor visitor) {
        this.global.traverse(visitor);
        this.local.traverse(visitor);
    }

    @Override
    public Optional<InclusionResult> isIncluded(final SelectionItem item) {
        // A present global result, such as an exclusion by a global filter, short-circuits the
        // local rule tree.
        final Optional<InclusionResult> result = global.isIncluded(item);
        if (result.isPresent()) {
            return result;
        }

        return local.isIncluded(item);
    }

    @Override
    public Optional<InclusionResult> isIncluded(final BasicNode path) {
        final Optional<InclusionResult> result = global.isIncluded(path);
        if (result.isPresent()) {
            return result;
        }

        return local.isIncluded(path);
    }
    
    /**
     * Answered by the local tree only, so global node filters never count as child exclusions
     * here.
     */
    public boolean hasChildExclusion(SelectionNode node) {
		return local.hasChildExclusion( node.getPath() );
	}

	public boolean hasChildInclusion(SelectionNode node) {
		return local.hasChildInclusion( node.getPath() );
	}

	public RuleSpecification getItemRuleSpecification(TreePath path) {
		return local.getItemRuleSpecification(path);
	}

	public RuleSpecification getNodeRuleSpecification(TreePath path) {
		return local.getNodeRuleSpecification(path);
	}

	public Iterable<InclusionEntry> listInclusionRoots() {
		return local.listInclusionRoots();
	}

}
