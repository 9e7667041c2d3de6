package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.gui.backupselectiontree.TreeNodeLoadListener;
import com.jalvelio.agentframework.selection.BackupTreeNode;

/**
 * Touches the key of every loaded child node so that it is available before
 * the node is used.
 */
public class BackupTreeNodeTreeNodeLoadListener implements
		TreeNodeLoadListener<BackupTreeNode> {
	
	@Override
	public void nodeChanged(BackupTreeNode treeNode) {
	}

	@Override
	public void addChildren(boolean sort, BackupTreeNode parentNode,
			BackupTreeNode[] childNodes) {
		// A null array, and null entries within it, are skipped rather than rejected.
		if (childNodes == null) {
			return;
		}
		for(BackupTreeNode child : childNodes) {
			if (child == null) {
				continue;
			}
			// getKey is called only for its side effect of generating the key; the returned value
			// is discarded.
			child.getKey(); // force generation if needed
		}
	}
	
}
