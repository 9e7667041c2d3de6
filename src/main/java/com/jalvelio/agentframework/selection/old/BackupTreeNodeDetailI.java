package com.jalvelio.agentframework.selection.old;

import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.selection.BackupTreeNode;

/**
 * A detail page of the console's backup tree showing the content of a node, on which items can be selected.
 *
 * @param <T> the kind of items listed
 */
public interface BackupTreeNodeDetailI<T> {

	/**
	 * @param node the node whose content the page shows
	 */
	void setParentNode(BackupTreeNode node);

	void addSelectRequestListener(SelectRequestListenerI<T> listener);
}
