/*
 * Changes a user or profile selection. It can include, exclude or remove rules on single items and
 * nodes, optionally narrowed by item filters, and it can also set global exclusions that are not
 * tied to any path.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

public interface StandardSelectionEditor {

	void includeItem(TreePath path);

	void excludeItem(TreePath path);

	void removeItem(TreePath path);


	void includeNode(TreePath path);

	void excludeNode(TreePath path);

	void removeNode(TreePath path);


	void includeNode(TreePath path, ItemNameFilter filter);

	void excludeNode(TreePath path, ItemNameFilter filter);

	/**
	 * Removal accepts any ItemFilter, while include and exclude accept only an ItemNameFilter.
	 */
	void removeNode(TreePath path, ItemFilter filter);

	void clearNode(TreePath path);

	void clearLocal();


	void excludeGlobalItem(ItemNameFilter filter);

	void excludeGlobalItem(ItemTimeFilter filter);

	void removeGlobalItem(ItemFilter filter);


	void excludeGlobalNode(NodeNameFilter filter);

	void removeGlobalNode(NodeFilter filter);

	void clearGlobal();

}
