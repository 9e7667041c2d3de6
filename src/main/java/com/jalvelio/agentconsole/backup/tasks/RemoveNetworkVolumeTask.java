/*
 * Removes a network share from the backup tree service. Then, on the event thread, it takes the
 * matching node out of the tree, notifies the model, repaints the tree and refreshes the table. If
 * the service call throws, an error dialog is shown and the tree is left unchanged.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.MessageDialogUtils;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class RemoveNetworkVolumeTask implements Runnable {

	private final JComponent component;
	private final DynamicTree<BackupTreeNode> tree;
	private final BeanTable<File, File> table;
	private final DefaultMutableTreeNode treeNode;
	private final String share;

	public RemoveNetworkVolumeTask(JComponent component, DynamicTree<BackupTreeNode> tree, BeanTable<File, File> table, DefaultMutableTreeNode treeNode, String share) {
		this.component = component;
		this.tree = tree;
		this.table = table;
		this.treeNode = treeNode;
		this.share = share;
	}

	public void run() {
		try {
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			service.removeNetworkFolder(share);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TreeNode parent = (treeNode != null) ? treeNode.getParent() : null;
					// With no node, or a parent that is not a DefaultMutableTreeNode, the tree and
					// table are not updated, even though the share has been removed from the
					// service.
					if ((treeNode == null) || !(parent instanceof DefaultMutableTreeNode)) {
						return;
					}

					// The index is read before removal because nodesWereRemoved needs the old
					// position; a node no longer under its parent gives -1 and is skipped.
					int ndx = parent.getIndex(treeNode);
					if (ndx >= 0) {
						((DefaultMutableTreeNode)parent).remove(ndx);
						tree.getModel().nodesWereRemoved(parent, new int[]{ndx}, new Object[]{treeNode});
					}

					tree.repaint();
					table.refresh();
				}
			});
		} catch (Exception e) {
			MessageDialogUtils.error(component, Shortcuts.$S("B_S_P_Remove_network_share_failed"));
		}
	}
}
