package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Loads the child nodes of the backup tree's nodes from the service, in chunks. The root (user object "ROOT")
 * gets the service's root nodes.
 */
public class RpcBackupTreeNodeLoaderFactory {

	private static final int MIN_CHUNK = 1000;
	private static final int MAX_CHUNK = 2000;

	private final TreeNodeLoadListener<DefaultMutableTreeNode> listener;

	public RpcBackupTreeNodeLoaderFactory(TreeNodeLoadListener<DefaultMutableTreeNode> listener) {
		this.listener = listener;
	}

	TreeNodeLoadListener<DefaultMutableTreeNode> getListener() {
		return listener;
	}

	/** Whether the node's children come from the backup tree. */
	boolean canLoad(DefaultMutableTreeNode node) {
		return node.getUserObject() instanceof BackupTreeNode || node.isRoot();
	}

	/** Lists the node's children (in the calling thread). */
	BackupTreeNode[] loadChildren(DefaultMutableTreeNode node) throws Exception {
		BackupTreeNode branch = node.getUserObject() instanceof BackupTreeNode ? (BackupTreeNode) node.getUserObject() : null;
		SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
		String session = service.getNewSession();
		List<BackupTreeNode> result = new ArrayList<BackupTreeNode>();
		while (!Thread.currentThread().isInterrupted()) {
			BackupTreeNode[] chunk = service.getBranchesChunk(session, branch, MIN_CHUNK, MAX_CHUNK).getNodes();
			if (chunk == null) {
				break;
			}
			for (BackupTreeNode child : chunk) {
				result.add(child);
			}
			if (chunk.length < MIN_CHUNK) {
				break;
			}
		}
		return result.toArray(new BackupTreeNode[result.size()]);
	}
}
