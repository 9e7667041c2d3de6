package com.jalvelio.agentframework.selection;

/**
 * Which children a node scan yields.
 */
public enum NodeChildFilter {
	/** every child */
	ALL,
	/** only children shown as branches of the backup tree (no files or plug-in items) */
	TREE_NODES_ONLY;

	public boolean accept(SelectionNode child) {
		if (this == ALL) {
			return true;
		}
		BackupTreeNodeType type = child.getNodeType();
		return type != BackupTreeNodeType.FILE && type != BackupTreeNodeType.PLUGIN_ITEM;
	}
}
