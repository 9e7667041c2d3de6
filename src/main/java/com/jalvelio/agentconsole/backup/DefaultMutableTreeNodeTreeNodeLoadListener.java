/*
 * Adapts child-load notifications for a Swing tree of DefaultMutableTreeNode wrappers. Each batch
 * of children is mapped through the panel's getBackupNode and forwarded, with the mapped parent,
 * to a second listener typed on BackupTreeNode. Children whose user object is a BackupTreeNode
 * also get an expansion check queued on the Swing event thread. nodeChanged does nothing.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.gui.backupselectiontree.TreeNodeLoadListener;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.NodeFlag;

import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * When the node is sorted and added, this is called. If the tree node is flagged as autoExpand it is expanded. 
 */
class DefaultMutableTreeNodeTreeNodeLoadListener implements
		TreeNodeLoadListener<DefaultMutableTreeNode> {

	private final BackupSelectionPanel backupSelectionPanel;
	private final TreeNodeLoadListener<BackupTreeNode> treeNodeLoadListener;
    private final JTree tree;
	
	public DefaultMutableTreeNodeTreeNodeLoadListener(
			final BackupSelectionPanel backupSelectionPanel,
			final TreeNodeLoadListener<BackupTreeNode> treeNodeLoadListener, JTree tree) {
		this.backupSelectionPanel = backupSelectionPanel;
		this.treeNodeLoadListener = treeNodeLoadListener;
        this.tree = tree;
	}
	
	@Override
	public void nodeChanged(DefaultMutableTreeNode treeNode) {
	}

	@Override
	public void addChildren(boolean sort, final DefaultMutableTreeNode parentNode, DefaultMutableTreeNode[] childNodes) {
		
		if (childNodes == null) {
			return;
		}

		// The mapped array keeps the indexes of childNodes, so the delegate sees the children in
		// the same order.
		BackupTreeNode[] bnodes = new BackupTreeNode[childNodes.length];
		for (int i = 0; i < childNodes.length; i++) {
			final DefaultMutableTreeNode child = childNodes[i];
			bnodes[i] = backupSelectionPanel.getBackupNode(child);

			Object userObject = child.getUserObject();
			// only backup tree nodes carry the auto expand flag
			if (userObject instanceof BackupTreeNode) {
				final BackupTreeNode node = (BackupTreeNode) userObject;
				Runnable runner = new Runnable() {
					@Override
					public void run() {
						// handle the auto expand flag.
						Set<NodeFlag> attribs = node.getAttributes();
						if ((attribs != null) && attribs.contains(NodeFlag.AUTO_EXPAND)) {
                            tree.expandPath(new TreePath(child.getPath()));
						}
					}
				};
				// The check is deferred with invokeLater, and the attributes are read when the
				// task runs. Only a non-null set containing AUTO_EXPAND expands the child's path;
				// a null set or a missing flag leaves the tree unchanged.
				SwingUtilities.invokeLater(runner);
			}
		}
		treeNodeLoadListener.addChildren(sort, backupSelectionPanel.getBackupNode(parentNode), bnodes);		
	}

}
