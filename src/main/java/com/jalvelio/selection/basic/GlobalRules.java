/*
 * Holds the mutable set of global exclusion filters, split into item filters and node filters, and
 * answers whether an item or node is excluded by any of them. A node counts as excluded when any
 * node filter matches the node or one of its ancestors. An item counts as excluded when its parent
 * node is excluded, or when any item filter matches the item. A match returns one of two fixed
 * states built in the constructor, and snap copies the filter sets into an ImmutableGlobalRules.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

class GlobalRules implements InclusionCalculator {

	/**
	 * Both states are built once and returned on every match, so all global exclusions from one
	 * instance share the same state objects.
	 */
	public GlobalRules(final Authority authority) {
		this.itemFilterExclusionGlobal = Optional.<ItemSelection>of(
				new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Global));
		this.nodeFilterExclusionGlobal = Optional.<NodeSelection>of(new NodeSelection( authority, Optional.of( NodeRuleType.Exclusion ), false, true, false, true, true, InclusionResult.No ));
	}

	/**
	 * Only recursive item filters are accepted. Any other filter throws IllegalArgumentException
	 * before the set is touched.
	 */
	public void addFilter( final ItemFilter filter ){
        if (!filter.isRecursive()) {
            throw new IllegalArgumentException("non-recursive filter not supported");
        }
        // Filter sets are created on the first add and set back to null when emptied, so null
        // means "no filters" everywhere in this class.
        if (this.itemFilters == null) {
            this.itemFilters = new HashSet<>();
        }
        this.itemFilters.add(filter);
	}
	
	public void addFilter( final NodeFilter filter ){
        if (this.nodeFilters == null) {
            this.nodeFilters = new HashSet<>();
        }
        this.nodeFilters.add(filter);
	}
	
	/**
	 * The filter's accept dispatches to the visitor overload for its concrete type, and that
	 * overload picks the item set or the node set.
	 */
	public void removeFilter( final Filter filter ){
	    filter.accept(new RemoveFilterVisitor());
	}
	
	public void clear(){
	    this.itemFilters = null;
	    this.nodeFilters = null;
	}
	
	public Optional<ItemSelection> getItemState( final SelectionItem item ){
		// The parent node is checked first, so an item under an excluded node is excluded even
		// when no item filter matches. The item path must have a parent, because Guava's
		// Optional.get throws IllegalStateException when the value is absent.
		final Optional<NodeSelection> parentState = this.getNodeState( item.getPath().getParent().get() );
		if( parentState.isPresent() ){
			return this.itemFilterExclusionGlobal;
		}
		else{
			if (this.itemFilters != null) {
				for( final ItemFilter filter : this.itemFilters ){
					if( filter.match(item) ){
						return this.itemFilterExclusionGlobal;
					}
				}
			}
		}
		return Optional.absent();
	}

	public Optional<NodeSelection> getNodeState( final TreePath path ) {
		if (this.nodeFilters != null) {
			final SelectionNode node = new SelectionNode(path);
			for (final NodeFilter filter : this.nodeFilters) {
				// go through all ancestors with reduced paths
				int parentCount = path.getElementCount();
				// For a path of three elements, i takes the values 1 and 2, so subPath(0, 1) and
				// subPath(0, 2) are tested, and the full path is tested after the loop. The first
				// match for any filter returns at once.
				for (int i = 1; i < parentCount; ++i) {
					final TreePath ancestor = path.subPath(0, i);
					if (filter.match(new SelectionNode(ancestor))) {
						return this.nodeFilterExclusionGlobal;
					}
				}

				// lastly, test current
				if (filter.match(node)) {
					return this.nodeFilterExclusionGlobal;
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Item filters are reported before node filters. The order within each set follows HashSet
	 * iteration and is not fixed.
	 */
	public void traverse(final StandardSelectionVisitor visitor) {
		if (this.itemFilters != null) {
			for (final ItemFilter itemFilter : this.itemFilters) {
				visitor.visitGlobal(itemFilter);
			}
		}
		if (this.nodeFilters != null) {
			for (final NodeFilter nodeFilter : this.nodeFilters) {
				visitor.visitGlobal(nodeFilter);
			}
		}
	}

	private final Optional<ItemSelection> itemFilterExclusionGlobal;
	private final Optional<NodeSelection> nodeFilterExclusionGlobal;
	private Set<ItemFilter> itemFilters = null;
	private Set<NodeFilter> nodeFilters = null;

	/**
	 * Removal goes through the visitor so that a filter passed in as the common Filter type
	 * reaches the right set. Removing a filter that is not present leaves both sets unchanged.
	 */
	private class RemoveFilterVisitor implements FilterVisitor {
        @Override
        public void visit(ItemNameFilter filter) {
            removeItemFilter(filter);
        }

        @Override
        public void visit(ItemTimeFilter filter) {
            removeItemFilter(filter);
        }

        @Override
        public void visit(NodeNameFilter filter) {
            removeNodeFilter(filter);
        }

        private void removeItemFilter(ItemFilter filter) {
            if (itemFilters == null) {
                return;
            }
            itemFilters.remove(filter);
            if (itemFilters.isEmpty()) {
                itemFilters = null;
            }
        }

        private void removeNodeFilter(NodeFilter filter) {
            if (nodeFilters == null) {
                return;
            }
            nodeFilters.remove(filter);
            if (nodeFilters.isEmpty()) {
                nodeFilters = null;
            }
        }
	    
	}
	
	@Override
	public Optional<InclusionResult> isIncluded(final SelectionItem item) {
		// A present item state means a global filter matched, so the result is that fixed state's
		// own inclusion answer. An absent state means the global rules have no opinion.
		final Optional<ItemSelection> itemState = getItemState(item);
		if( itemState.isPresent() ){
			return Optional.<InclusionResult>of( itemState.get().isIncluded() );
		}
		else{
			return Optional.absent();
		}
	}

	@Override
	public Optional<InclusionResult> isIncluded(final BasicNode path) {
		final Optional<NodeSelection> nodeState = getNodeState( path.getTreePath() );
		if( nodeState.isPresent() ){
			return Optional.<InclusionResult>of( nodeState.get().isIncluded() );
		}
		else{
			return Optional.absent();
		}
	}

	public ImmutableGlobalRules snap(){
		// ImmutableSet.copyOf copies the sets, so later edits to this object do not reach the
		// snapshot. A null set stays null.
		final ImmutableSet<ItemFilter> immutableItemFilters = this.itemFilters != null ? ImmutableSet.copyOf( this.itemFilters ) : null;
		final ImmutableSet<NodeFilter> immutableNodeFilters = this.nodeFilters != null ? ImmutableSet.copyOf( this.nodeFilters ) : null;
		return new ImmutableGlobalRules( itemFilterExclusionGlobal, nodeFilterExclusionGlobal, immutableItemFilters, immutableNodeFilters );
	}
}
