package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.selection.BackupTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Finds the nodes of the backup tree that stand for the same folder: a virtual node (e.g. the user's documents)
 * and the nodes below it stand for the folders at its peer path elsewhere in the tree.
 */
public class VirtualNodeMap {

	private final TreeModel model;

	public VirtualNodeMap(TreeModel model) {
		this.model = model;
	}

	/** The real path of the node: below a virtual node, the path at the virtual node's peer path. */
	private static String pathOf(TreeNode node) {
		BackupTreeNode item = itemOf(node);
		if (item == null) {
			return null;
		}
		for (TreeNode n = node; n != null; n = n.getParent()) {
			BackupTreeNode ancestor = itemOf(n);
			if (ancestor != null && ancestor.isVirtual()) {
				String rest = item.getObjectPath().substring(Math.min(ancestor.getObjectPath().length(), item.getObjectPath().length()));
				return normalize(ancestor.getPeerPath() + rest);
			}
		}
		return normalize(item.getObjectPath());
	}

	private static String normalize(String path) {
		String result = path.replace('\\', '/');
		while (result.endsWith("/") && result.length() > 1) {
			result = result.substring(0, result.length() - 1);
		}
		return result.toLowerCase();
	}

	private static BackupTreeNode itemOf(TreeNode node) {
		Object item = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
		return item instanceof BackupTreeNode ? (BackupTreeNode) item : null;
	}

	/** The loaded nodes of the tree by their real paths. */
	private Map<String, List<TreeNode>> nodesByPath() {
		Map<String, List<TreeNode>> result = new LinkedHashMap<String, List<TreeNode>>();
		List<TreeNode> open = new ArrayList<TreeNode>();
		open.add((TreeNode) model.getRoot());
		while (!open.isEmpty()) {
			TreeNode node = open.remove(open.size() - 1);
			String path = pathOf(node);
			if (path != null) {
				List<TreeNode> peers = result.get(path);
				if (peers == null) {
					peers = new ArrayList<TreeNode>();
					result.put(path, peers);
				}
				peers.add(node);
			}
			for (int i = 0; i < node.getChildCount(); i++) {
				open.add(node.getChildAt(i));
			}
		}
		return result;
	}

	/** The nodes standing for the same folder as the node, itself included. */
	public Collection<TreeNode> getAllPeerNodes(TreeNode node) {
		String path = pathOf(node);
		List<TreeNode> peers = path == null ? null : nodesByPath().get(path);
		List<TreeNode> result = new ArrayList<TreeNode>();
		if (peers != null) {
			result.addAll(peers);
		}
		if (!result.contains(node)) {
			result.add(node);
		}
		return result;
	}

	/**
	 * The nodes to update when the node's selection changed: its peers, and the deepest loaded nodes standing for a
	 * folder above it where no peer is loaded below them.
	 */
	public Collection<TreeNode> getAffectedBranchRoots(TreeNode node) {
		String path = pathOf(node);
		if (path == null) {
			return getAllPeerNodes(node);
		}
		Map<String, List<TreeNode>> byPath = nodesByPath();
		List<TreeNode> result = new ArrayList<TreeNode>(getAllPeerNodes(node));
		String best = null;
		for (String candidate : byPath.keySet()) {
			if (path.startsWith(candidate + "/") && (best == null || candidate.length() > best.length())) {
				best = candidate;
			}
		}
		if (best != null) {
			for (TreeNode ancestor : byPath.get(best)) {
				if (!hasDescendantIn(ancestor, result)) {
					result.add(ancestor);
				}
			}
		}
		return result;
	}

	private static boolean hasDescendantIn(TreeNode ancestor, Collection<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			for (TreeNode p = n; p != null; p = p.getParent()) {
				if (p == ancestor) {
					return true;
				}
			}
		}
		return false;
	}

	public TreeNode[] getPathToRoot(TreeNode node) {
		List<TreeNode> path = new ArrayList<TreeNode>();
		for (TreeNode n = node; n != null; n = n.getParent()) {
			path.add(0, n);
		}
		return path.toArray(new TreeNode[path.size()]);
	}

	/**
	 * Gives each virtual node the selection of a real node of the same folder; the virtual nodes without a loaded
	 * real node are added to the unresolved set.
	 */
	public void refreshVirtualNodeSelections(Set<TreeNode> unresolved) {
		for (List<TreeNode> peers : nodesByPath().values()) {
			BackupTreeNode real = null;
			for (TreeNode peer : peers) {
				if (!isBelowVirtual(peer)) {
					real = itemOf(peer);
				}
			}
			for (TreeNode peer : peers) {
				if (isBelowVirtual(peer)) {
					if (real != null) {
						itemOf(peer).setSelectionFlagSet(real.getSelectionFlagSets());
					} else {
						unresolved.add(peer);
					}
				}
			}
		}
	}

	private static boolean isBelowVirtual(TreeNode node) {
		for (TreeNode n = node; n != null; n = n.getParent()) {
			BackupTreeNode item = itemOf(n);
			if (item != null && item.isVirtual()) {
				return true;
			}
		}
		return false;
	}
}
