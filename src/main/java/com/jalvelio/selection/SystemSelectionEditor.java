/*
 * Edits a system selection, which offers only exclusion and removal of item and node rules, and
 * builds the result.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

public interface SystemSelectionEditor {


	void excludeItem(TreePath tree);


	void removeItem(TreePath tree);


	void excludeNode(TreePath tree);


	void removeNode(TreePath tree);


	void excludeNode(TreePath tree, ItemNameFilter filter);


	void removeNode(TreePath tree, ItemNameFilter filter);


	void clearNode(TreePath tree);


	void clearLocal();


	SystemSelection build();

}
