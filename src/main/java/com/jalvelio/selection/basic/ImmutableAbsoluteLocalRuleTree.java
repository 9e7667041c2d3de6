/*
 * Answers local rule queries for absolute paths by keeping one immutable rule node per tree root,
 * keyed by root path in a sorted map. Each query takes the root of the given path, looks up that
 * root's node and delegates to it, wrapping the path as a BasicItem or BasicNode where the node
 * expects one. When the map has no node for the root, a query returns a neutral answer: an absent
 * state or inclusion, false for child checks, or a rule specification of RuleType.None. The rule
 * repository is used only to build an empty node in getRelativeInclusionRoot.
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
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import java.util.Collections;

import javax.annotation.Nullable;

class ImmutableAbsoluteLocalRuleTree implements ImmutableLocalRuleTree
{
	public ImmutableAbsoluteLocalRuleTree(
			final RuleRepository rules,
			final ImmutableSortedMap<TreePath, ImmutableLocalRuleNode> roots)
	{
		this.rules = rules;
		this.roots = roots;
	}

	private final RuleRepository rules;
	private final ImmutableSortedMap<TreePath, ImmutableLocalRuleNode> roots;

	@Override
	public Optional<ItemSelection> getItemState(final SelectionItem item)
	{
		final TreePath root = item.getPath().getRoot();

		// containsKey is checked before get because ImmutableSortedMap.get returns null for a
		// missing key, which would otherwise reach the delegate call.
		if( roots.containsKey(root) )
		{
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.getItemState(item);
		}
		else
		{
			return Optional.absent();
		}
	}

	@Override
	public Optional<NodeSelection> getNodeState(final TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.getNodeState( new BasicNode(path) );
		}
		else
		{
			return Optional.absent();
		}
	}

	@Override
	public boolean hasChildExclusion(TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.hasChildExclusion( new BasicNode(path) );
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean hasChildInclusion(TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.hasChildInclusion( new BasicNode(path) );
		}
		else
		{
			return false;
		}
	}

	@Override
	public void traverse(final StandardSelectionVisitor visitor)
	{
		// Roots are visited in the map's sorted key order, so the traversal order is the same on
		// every call.
		for( final ImmutableLocalRuleNode node : roots.values() )
		{
			node.traverse(visitor);
		}
	}

	@Override
	public Optional<InclusionResult> isIncluded(final SelectionItem item) {
		final TreePath root = item.getPath().getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.isIncluded(item);
		}
		else
		{
			return Optional.absent();
		}
	}

	@Override
	public Optional<InclusionResult> isIncluded(final BasicNode path) {
		final TreePath root = path.getTreePath().getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.isIncluded(path);
		}
		else
		{
			return Optional.absent();
		}
	}

	@Override
	public RuleSpecification getItemRuleSpecification(final TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.getItemRuleSpecification( new BasicItem( path ) );
		}
		else
		{
			// No rules exist under this root, so the specification reports RuleType.None with both
			// remaining fields null.
			return new BasicRuleSpecification( RuleType.None, null, null );
		}
	}

	@Override
	public RuleSpecification getNodeRuleSpecification(final TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{
			final ImmutableLocalRuleNode node = roots.get(root);
			return node.getNodeRuleSpecification( new BasicNode( path ) );
		}
		else
		{
			return new BasicRuleSpecification( RuleType.None, null, null );
		}

	}
	
	@Override
	public Iterable<InclusionEntry> listInclusionRoots(){
		// The result is a lazy view: each iteration walks the roots in key order and asks each
		// node for its inclusion roots again. The null check only satisfies the Function contract,
		// since an ImmutableSortedMap holds no null values.
		return Iterables.concat( Iterables.transform( 
				roots.values(),
				new Function<ImmutableLocalRuleNode, Iterable<InclusionEntry>>() {
					@Override
					@Nullable
					public Iterable<InclusionEntry> apply(@Nullable final ImmutableLocalRuleNode input) {
						if( input == null ){
							return Collections.emptyList();
						}
						return input.listInclusionRoots();
					}
					}
				) );
	}

	@Override
	public ImmutableLocalRuleNode getRelativeInclusionRoot(final TreePath path) {
		final TreePath root = path.getRoot();

		if( roots.containsKey(root) )
		{ 
			final ImmutableLocalRuleNode immutableLocalRuleNode = roots.get(root);
			return immutableLocalRuleNode.getRelativeRoot(path);
		}
		else
		{
			// With no rule node for the root, the relative root is a new node with RuleType.None,
			// built on the zero-length sub-path path.subPath(0, 0). Callers therefore receive a
			// node even when nothing is stored under this root.
			return new ImmutableLocalRuleNode(rules, new BasicNode(path.subPath(0, 0)), RuleType.None, null, null, null);
		}
	}

}
