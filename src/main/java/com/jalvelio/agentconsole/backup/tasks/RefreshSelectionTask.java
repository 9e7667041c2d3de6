/*
 * Refreshes the selection flags shown in the backup tree from the backup tree service. Visible
 * nodes go to the service in one batch, and the returned flags are copied onto the matching tree
 * nodes. Next, virtual nodes are refreshed through the virtual node map and per-file service
 * lookups. After a repaint, the invisible nodes are batched the same way. Service calls run on the
 * calling thread, and tree updates from a batch reply are queued with invokeLater.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.gui.backupselectiontree.VirtualNodeMap;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.MessageDialogUtils;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class RefreshSelectionTask implements Runnable {

	private static final Logger log = Logger.getLogger(RefreshSelectionTask.class);

	private final List<BackupTreeNode> visible;
	private final List<BackupTreeNode> invisible;
	private final Component parent;
	private BackupSelectionPanel backupSelectionPanel;
	private final DynamicTree<BackupTreeNode> tree;
	private final VirtualNodeMap virtualNodes;

	public RefreshSelectionTask(Component parent, BackupSelectionPanel backupSelectionPanel, DynamicTree<BackupTreeNode> tree, List<BackupTreeNode> visible, List<BackupTreeNode> invisible, VirtualNodeMap virtualNodes) {
		this.parent = parent;
		this.backupSelectionPanel = backupSelectionPanel;
		this.tree = tree;
		this.visible = visible;
		this.invisible = invisible;
		this.virtualNodes = virtualNodes;
	}

	private void repaintTree() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				tree.repaint();
			}
		});
	}

	/**
	 * An empty or null collection, a null reply or a reply with no nodes returns without touching
	 * the tree or the panel's busy state.
	 */
	private void refresh(Collection<BackupTreeNode> nodeList) {
		if ((nodeList == null) || (nodeList.size() == 0)) {
			return;
		}

		BackupTreeNodeSet set = new BackupTreeNodeSet(nodeList.toArray(new BackupTreeNode[nodeList.size()]));
		try {
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			BackupTreeNodeSet updated = service.getSelectionBatch(set);

			if (updated == null) {
				return;
			}

			final BackupTreeNode[] nodes = updated.getNodes();
			if ((nodes == null) || (nodes.length == 0)) {
				return;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (BackupTreeNode node : nodes) {
						try {
							// Each returned node is matched to the current model by path. Nodes
							// with no path are skipped, and an error on one node is logged without
							// stopping the rest.
							TreePath path =  BackupTreeUtils.findTreePath(node, tree.getModel());
							if (path == null) {
								continue;
							}
							Object leaf = path.getLastPathComponent();
							if (leaf instanceof TreeNode) {
								BackupTreeNode treeNode = BackupTreeUtils.getBackupTreeNode((TreeNode)leaf);
								if (treeNode != null) {
									treeNode.setSelectionFlagSet(node.getSelectionFlagSets());
								}
							}
						} catch (Exception e) {
							log.error("Error refreshing nodes.", e);
						}
					}

					// Repaint affected nodes
					tree.repaint();
					// This runs once for each non-empty batch reply, so it can clear the busy
					// state before the invisible batch has returned.
					backupSelectionPanel.setBusyBlocked(false);
				}
			});

		} catch (Exception e) {
			// Only the batch call and reading its reply are covered here; errors inside the queued
			// update are logged per node instead.
			MessageDialogUtils.error(parent, Shortcuts.$S("B_S_P_Selection_refresh_failed"));
		}
	}

	/**
	 * Sets selection flags on the given nodes with one service call each. Only file, folder,
	 * volume and network nodes are handled; other types are logged as warnings, and an error on
	 * one node does not stop the loop.
	 */
	private void getVirtualSelections(Collection<TreeNode> nodes) {
		if ((nodes == null) || (nodes.size() == 0)) {
			return;
		}

		for (TreeNode node : nodes) {
			try {
				SelectionNode snode = BackupTreeUtils.getSelectionNode(node);
				if (!(snode instanceof BackupTreeNode)) continue;
				BackupTreeNode btnode = (BackupTreeNode)snode;

				BackupTreeNodeType type = btnode.getNodeType();
				switch (type) {
				case FILE:
				case FOLDER:
				case VOLUME:
				case NETWORK:
					// Uses the node's File object when it has one; otherwise it builds a File from
					// the object path.
					File file = (btnode.getObject() instanceof File) ? (File)btnode.getObject() : new File(btnode.getObjectPath());
					SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
					SelectionFlagSet selection = service.getFileSelection(file);
					snode.setSelectionFlagSet(selection);
					break;
				default:
					log.warn("Updating virtual node of type " + type + " not implemented yet");
				}
			} catch (Exception e) {
				log.error("Error getting virtual selections.", e);
			}
		}
	}

	/**
	 * Visible nodes are refreshed before virtual and invisible ones. The tree is repainted in
	 * between, so visible changes can show before the invisible batch is requested.
	 */
	public void run() {
		refresh(visible);

		Set<TreeNode> unresolved = new HashSet<TreeNode>();
		// Whatever nodes the map adds to this set are then looked up one by one through the
		// service.
		virtualNodes.refreshVirtualNodeSelections(unresolved);
		getVirtualSelections(unresolved);

		repaintTree();

		refresh(invisible);
	}
}
