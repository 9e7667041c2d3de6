package com.jalvelio.agentframework.selection;

import com.jalvelio.util.tree.PreOrderIterator;

import java.util.List;

/**
 * A backup set as seen by one plug-in: its node in the selection tree and the plug-in's items below it.
 */
public interface PluginBackupSetI {

	/**
	 * Which nodes a traversal of the plug-in tree yields and descends into.
	 */
	enum TraverseFilter {
		/** every node */
		ALL,
		/** nodes that may be included, skipping excluded branches */
		INCLUSION_CANDIDATES,
		/** every node, skipping excluded branches */
		IGNORE_EXCLUDED
	}

	/**
	 * @return the plug-in's node in the backup set, created if missing
	 */
	SelectionNode getPluginRootNode();

	List<SelectionNode> getPluginNodeChildren(SelectionNode pluginNode, NodeChildFilter filter);

	PreOrderIterator<SelectionNode> getPluginTreeIterator(SelectionNode startNode, TraverseFilter filter);
}
