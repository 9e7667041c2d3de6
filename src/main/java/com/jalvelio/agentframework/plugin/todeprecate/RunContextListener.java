package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.selection.ContextEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/** Listens to the run context: selection events, indexing of plug-in entries, restore tree pop-up menus. */
public interface RunContextListener<T> {

	void contextEvent(ContextEvent event);

	/** Adds a plug-in's entries to the index; the event's source is the indexing handle. */
	void pluginAddFiles(ContextEvent event, T pluginNode) throws IndexException;

	void pluginUpdateRestorePopup(DefaultMutableTreeNode node, JPopupMenu popup);
}
