/*
 * Resolves the BackupTreeNode behind a Swing tree path or a tree's current selection, whether the
 * path ends in a BackupTreeNode or in a DefaultMutableTreeNode that wraps one.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.selection.BackupTreeNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class BackupTreeNodeUtils {

	private BackupTreeNodeUtils() {
	}

	public static BackupTreeNode getBackupTreeNode(TreePath path) {
		Object result = (path != null ? path.getLastPathComponent() : null);
		// A null path or null component returns null; any other type throws IllegalStateException
		// unless it is a DefaultMutableTreeNode whose user object is a BackupTreeNode or null.
		if (!(result instanceof BackupTreeNode) && result != null) {
			if (result instanceof DefaultMutableTreeNode) {
				result = ((DefaultMutableTreeNode)result).getUserObject();
				if (result instanceof BackupTreeNode || result == null) {
					return (BackupTreeNode)result;
				}
			}
			throw new IllegalStateException("All tree nodes are expected to have user objects of type " + BackupTreeNode.class.getName());
		}
		return (BackupTreeNode)result;
	}

	public static BackupTreeNode getSelectedBackupTreeNode(JTree tree) {
		final TreePath path = tree.getSelectionPath();
		return getBackupTreeNode(path);
	}

}
