package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Helpers for the console's backup tree (Swing tree nodes holding {@link BackupTreeNode}s) and for plug-in nodes of
 * selection trees.
 */
public final class BackupTreeUtils {

	private static final Logger log = Logger.getLogger(BackupTreeUtils.class);

	private BackupTreeUtils() {
	}

	/**
	 * @return the backup tree node a Swing tree node holds, or null
	 */
	public static BackupTreeNode getBackupTreeNode(TreeNode node) {
		Object data = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
		return data instanceof BackupTreeNode ? (BackupTreeNode) data : null;
	}

	public static boolean hasBackupTreeNode(TreeNode node) {
		return getBackupTreeNode(node) != null;
	}

	/**
	 * @return the selection node a Swing tree node holds, or null
	 */
	public static SelectionNode getSelectionNode(TreeNode node) {
		Object data = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
		return data instanceof SelectionNode ? (SelectionNode) data : null;
	}

	public static TreeNode getTreeNode(BackupTreeNode node) {
		return node != null ? node.getTreeNode() : null;
	}

	public static TreeNode getTreeNode(TreePath path) {
		Object last = path != null ? path.getLastPathComponent() : null;
		return last instanceof TreeNode ? (TreeNode) last : null;
	}

	public static TreePath getTreePath(DefaultMutableTreeNode node) {
		return new TreePath(node.getPath());
	}

	/**
	 * @return the path of the Swing tree node holding a node equal to the given one, or null
	 */
	public static TreePath findTreePath(BackupTreeNode node, TreeModel model) {
		Object root = model.getRoot();
		if (!(root instanceof TreeNode)) {
			return null;
		}
		LinkedList<TreeNode> queue = new LinkedList<TreeNode>();
		queue.add((TreeNode) root);
		while (!queue.isEmpty()) {
			TreeNode tnode = queue.removeFirst();
			if (node.equals(getBackupTreeNode(tnode)) && tnode instanceof DefaultMutableTreeNode) {
				return getTreePath((DefaultMutableTreeNode) tnode);
			}
			for (int i = 0; i < tnode.getChildCount(); i++) {
				queue.add(tnode.getChildAt(i));
			}
		}
		return null;
	}

	/**
	 * Collects the backup tree nodes at and below the path, split by whether they are shown (their parent expanded).
	 */
	public static void collectBackupTreeNodes(JTree tree, TreePath path, List<BackupTreeNode> visible, List<BackupTreeNode> invisible) {
		TreeNode tnode = getTreeNode(path);
		if (tnode == null) {
			return;
		}
		BackupTreeNode node = getBackupTreeNode(tnode);
		if (node != null) {
			(tree.isVisible(path) ? visible : invisible).add(node);
		}
		for (int i = 0; i < tnode.getChildCount(); i++) {
			collectBackupTreeNodes(tree, path.pathByAddingChild(tnode.getChildAt(i)), visible, invisible);
		}
	}

	/**
	 * @return the first node of one of the types, or null
	 */
	public static BackupTreeNode first(List<BackupTreeNode> nodes, BackupTreeNodeType... types) {
		List<BackupTreeNodeType> wanted = Arrays.asList(types);
		for (BackupTreeNode node : nodes) {
			if (wanted.contains(node.getNodeType())) {
				return node;
			}
		}
		return null;
	}

	public static BackupTreeNode[] getFileSystemNodes(BackupTreeNode[] nodes) {
		List<BackupTreeNode> result = new ArrayList<BackupTreeNode>(nodes.length);
		for (BackupTreeNode node : nodes) {
			if (node.getNodeType() != null && node.getNodeType().isFileSystemObject()) {
				result.add(node);
			}
		}
		return result.toArray(new BackupTreeNode[result.size()]);
	}

	/**
	 * @return the names of a file system node from its volume on
	 */
	public static String[] getPath(BackupTreeNode node) {
		LinkedList<String> result = new LinkedList<String>();
		for (BackupTreeNode n = node; n != null && n.getNodeType() != null && n.getNodeType().isFileSystemObject(); n = n.getParent()) {
			result.addFirst(n.getName());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return the tree plug-in of the plug-in node at or above the node, or null
	 */
	public static TreePlugin<?> getPluginFromNode(SelectionNode node) {
		for (SelectionNode n = node; n != null; n = n.getParent()) {
			if (n instanceof PluginRootNode) {
				return (TreePlugin<?>) PluginUtil.queryPluginInterface(((PluginRootNode) n).getPlugin(), TreePlugin.class);
			}
		}
		return null;
	}

	/**
	 * @return the plug-in nodes at or below the node (file system branches are not searched)
	 */
	public static Iterable<PluginRootNode> getPluginRootNodes(SelectionNode node) {
		List<PluginRootNode> result = new ArrayList<PluginRootNode>(5);
		collectPluginRootNodes(node, result);
		return result;
	}

	private static void collectPluginRootNodes(SelectionNode node, List<PluginRootNode> result) {
		if (node instanceof PluginRootNode) {
			result.add((PluginRootNode) node);
		} else if (node != null && !(node instanceof FileSystemNode) && node.getChildrenList() != null) {
			for (SelectionNode child : node.getChildrenList()) {
				collectPluginRootNodes(child, result);
			}
		}
	}

	/**
	 * Logs (at debug level) children whose parent link does not point to the node holding them.
	 */
	public static void validateTreeStructure(SelectionNode node) {
		List<SelectionNode> children = node.getChildrenList();
		if (children == null) {
			return;
		}
		for (SelectionNode child : children) {
			if (child.getParent() != node) {
				log.debug("Invalid tree structure: \"" + child.getName() + "\" is held by \"" + node.getName()
						+ "\" but has parent \"" + (child.getParent() != null ? child.getParent().getName() : null) + "\"");
			}
			validateTreeStructure(child);
		}
	}
}
