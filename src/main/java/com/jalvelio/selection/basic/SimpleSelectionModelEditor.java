/*
 * Builds a SelectionModel through a fluent editor. Each mutator forwards its arguments unchanged
 * to one BasicUserSelectionEditor and returns this, so calls can be chained. build() wraps that
 * editor's built selection in a SimpleSelectionModel, which treats anything with no rule as
 * included.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.SelectionModel;

public class SimpleSelectionModelEditor {

    /**
     * Every chained call changes this single editor, so rules pile up across calls until build
     * reads them.
     */
    private final BasicUserSelectionEditor selection =
            new BasicUserSelectionEditor();

    
    public SelectionModel build() {
        // In the returned model, items and nodes with no rule answer Yes, so only the exclusions
        // recorded here narrow the selection.
        return new SimpleSelectionModel(this.selection.build());
    }
    
    public SimpleSelectionModelEditor excludeGlobalNode(
            NodeNameFilter filter) {
        this.selection.excludeGlobalNode(filter);
        return this;
    }

    public SimpleSelectionModelEditor removeGlobalNode(
            NodeFilter filter) {
        this.selection.removeGlobalNode(filter);
        return this;
    }

    public SimpleSelectionModelEditor clearGlobal() {
        this.selection.clearGlobal();
        return this;
    }

    public SimpleSelectionModelEditor excludeNode(TreePath path) {
        this.selection.excludeNode(path);
        return this;
    }
    

    public SimpleSelectionModelEditor removeNode(TreePath path) {
    	this.selection.removeNode(path);
    	return this;
    }
    
    
    /**
     * This overload adds a name filter to the path, while the removeNode overload below takes the
     * broader ItemFilter type.
     */
    public SimpleSelectionModelEditor excludeNode(TreePath path, ItemNameFilter filter) {
        this.selection.excludeNode(path,  filter);
        return this;
    }

    public SimpleSelectionModelEditor removeNode(
            TreePath path,
            ItemFilter filter) {
        this.selection.removeNode(path, filter);
        return this;
    }

    public SimpleSelectionModelEditor clearNode(TreePath path) {
        this.selection.clearNode(path);
        return this;
    }
    
    
    
    
    
    
	/**
	 * Global item exclusions come in two overloads, for time and name filters, but removal accepts
	 * any ItemFilter.
	 */
	public SimpleSelectionModelEditor excludeGlobalItem(ItemTimeFilter filter) {
		this.selection.excludeGlobalItem(filter);
		return this;
	}

	public SimpleSelectionModelEditor excludeGlobalItem(ItemNameFilter filter) {
		this.selection.excludeGlobalItem(filter);
		return this;
	}

	public SimpleSelectionModelEditor removeGlobalItem(ItemFilter filter) {
		this.selection.removeGlobalItem(filter);
		return this;
	}

	public SimpleSelectionModelEditor excludeItem(TreePath path) {
		this.selection.excludeItem(path);
		return this;
	}

	public SimpleSelectionModelEditor removeItem(TreePath path) {
		this.selection.removeItem(path);
		return this;
	}

	/**
	 * Returns this like every other mutator, so it can end or continue a chain before build.
	 */
	public SimpleSelectionModelEditor clearLocal() {
		this.selection.clearLocal();
		return this;

	}

}
