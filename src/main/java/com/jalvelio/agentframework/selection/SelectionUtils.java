package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.VirtualFileSystemNode;
import com.jalvelio.util.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finding nodes of a selection tree and keeping its calculated selections up to date.
 * <p>
 * A node's selection holds its explicit sets; from them the tree derives: the sets of the rules matching the node
 * (rules of its ancestors, see {@link SelectionRuleBook}) and of its own rules, the sets inherited from its parent
 * ({@link NodeFlag#CALC_DOWNSTREAM}; files do not inherit filter sets) and the partial inclusion of nodes with
 * included descendants ({@link NodeFlag#CALC_UPSTREAM}). Console nodes ({@link BackupTreeNode}) hold the rule sets
 * the service sent; only inheritance and partial marks are derived there, along the console's tree.
 * </p>
 */
public final class SelectionUtils {

	private SelectionUtils() {
	}

	// selection changes

	/**
	 * Removes the user's explicit selections of the node and its descendants.
	 */
	public static void deselect(SelectionNode node) {
		// A node without a selection gets none here, but its children are still visited below.
		SelectionFlagSet sel = node.getSelectionFlagSets();
		if (sel != null) {
			// Only the USER and PERSISTENT markers are set, with no INCLUDED or EXCLUDED, so the
			// node keeps no explicit choice.
			sel.set(node.getNodeType(), EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT));
			node.setSelectionFlagSet(sel);
		}
		for (SelectionNode child : childrenOf(node)) {
			deselect(child);
		}
	}

	/**
	 * Recalculates the node and its descendants, then the partial marks of its ancestors.
	 */
	public static void updateSelection(SelectionNode node) {
		if (node == null) {
			return;
		}
		// Descendants are recalculated first so that the ancestors' partial marks read their new
		// final selections.
		recalculateSelectionTree(node);
		// Starts at the parent because the node's own partial mark was already set by
		// recalculateSelectionTree.
		updateSelectionUpstream(node.getParent());
	}

	/**
	 * Recalculates the derived selections of the node and all its descendants.
	 */
	public static void recalculateSelectionTree(SelectionNode node) {
		if (node == null) {
			return;
		}
		// The own selection comes before the children because each child inherits from its
		// parent's downstream sets.
		calculateOwnSelection(node);
		for (SelectionNode child : childrenOf(node)) {
			recalculateSelectionTree(child);
		}
		// The partial mark comes after the children because it reads their final selections.
		calculatePartialSelection(node);
	}

	/**
	 * Recalculates the partial marks of the node and its ancestors.
	 */
	public static void updateSelectionUpstream(SelectionNode node) {
		for (SelectionNode n = node; n != null; n = n.getParent()) {
			calculatePartialSelection(n);
		}
	}

	/**
	 * Recalculates the console nodes below a node of the console's tree.
	 */
	public static void updateSelectionDownstream(TreeNode branch) {
		// Plain tree nodes are only walked through. The walk stops at the first console node of
		// each branch, because recalculateSelectionTree descends from there itself.
		for (int i = 0; i < branch.getChildCount(); i++) {
			BackupTreeNode child = BackupTreeUtils.getBackupTreeNode(branch.getChildAt(i));
			if (child != null) {
				recalculateSelectionTree(child);
			} else {
				updateSelectionDownstream(branch.getChildAt(i));
			}
		}
	}

	private static List<SelectionNode> childrenOf(SelectionNode node) {
		// Console nodes take their children from the Swing tree. Tree nodes without a console node
		// are skipped here, not descended into.
		if (node instanceof BackupTreeNode) {
			TreeNode tnode = ((BackupTreeNode) node).getTreeNode();
			List<SelectionNode> result = new ArrayList<SelectionNode>(tnode.getChildCount());
			for (int i = 0; i < tnode.getChildCount(); i++) {
				BackupTreeNode child = BackupTreeUtils.getBackupTreeNode(tnode.getChildAt(i));
				if (child != null) {
					result.add(child);
				}
			}
			return result;
		}
		List<SelectionNode> result = node.getChildrenList();
		return result != null ? result : Collections.<SelectionNode>emptyList();
	}

	private static SelectionFlagSet selectionOf(SelectionNode node) {
		SelectionFlagSet sel = node.getSelectionFlagSets();
		// A node without a selection gets a new set, which setSelectionFlagSet stores later.
		return sel != null ? sel : new SelectionFlagSet();
	}

	/**
	 * Sets the rule and inherited sets of a node from its parent.
	 */
	private static void calculateOwnSelection(SelectionNode node) {
		SelectionFlagSet sel = selectionOf(node);
		// Console nodes keep the FILTERED sets the service sent. Only rule nodes drop them and
		// derive them again.
		boolean withRules = !(node instanceof BackupTreeNode);
		sel.remove(NodeFlag.CALC_DOWNSTREAM);
		sel.remove(NodeFlag.CALC_UPSTREAM);
		if (withRules) {
			sel.remove(NodeFlag.FILTERED);
		}
		NodeFlag type = NodeFlag.getInstance(node.getNodeType());
		SelectionNode parent = node.getParent();
		if (withRules) {
			Set<NodeFlag> own = getOwnRuleFlags(node.getNodeRules());
			// Own rules apply only while the node has no explicit persistent selection.
			if (own != null && sel.getPersistentFlags() == null) {
				sel.set(type, own);
			}
			if (parent != null) {
				// Rules of the ancestors matching this node come as filter sets. They are not
				// persistent, so XmlNodeSelector never writes them as explicit selections.
				Set<NodeFlag> match = new SelectionRuleBook(parent, parent.getAllRules()).apply(node);
				if (match != null) {
					match.add(NodeFlag.FILTERED);
					match.remove(NodeFlag.PERSISTENT);
					sel.set(type, match);
				}
			}
		}
		SelectionFlagSet psel = parent != null ? parent.getSelectionFlagSets() : null;
		if (psel != null) {
			List<Set<NodeFlag>> inherited = new ArrayList<Set<NodeFlag>>();
			for (Set<NodeFlag> flags : NodeFlag.prepareDownstreamFlags(psel.getDownstreamFlags())) {
				// Files inherit a filter set only when it carries FILTER_APPLIED. All other sets
				// reach every node type.
				if (type != NodeFlag.FILE || !flags.contains(NodeFlag.FILTERED) || flags.contains(NodeFlag.FILTER_APPLIED)) {
					inherited.add(flags);
				}
			}
			// Generic arrays cannot be created directly, so the unchecked raw array is needed.
			@SuppressWarnings("unchecked")
			Set<NodeFlag>[] tmp = inherited.toArray(new Set[inherited.size()]);
			sel.merge(type, tmp, NodeFlag.CALC_DOWNSTREAM);
		}
		node.setSelectionFlagSet(sel);
	}

	/**
	 * @return the flags marking a node whose own (visible) rules include or exclude, or null
	 */
	private static Set<NodeFlag> getOwnRuleFlags(List<SelectionRule> rules) {
		// Hidden rules are ignored here but still count in hasRule.
		if (rules == null) {
			return null;
		}
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		for (SelectionRule rule : rules) {
			if (!rule.isHidden() && rule.getSelectionFlags() != null) {
				result.addAll(rule.getSelectionFlags());
			}
		}
		// Rules that neither include nor exclude give null, so the node gets no rule set.
		if (!(result.contains(NodeFlag.INCLUDED) || result.contains(NodeFlag.EXCLUDED))) {
			return null;
		}
		result = NodeFlag.removeLowPrioritySources(result);
		result.add(NodeFlag.FILTERED);
		result.remove(NodeFlag.PERSISTENT);
		result.remove(NodeFlag.PARTIAL);
		return result;
	}

	/**
	 * Marks a node neither included nor excluded as partially included when a child is (partially) included.
	 */
	private static void calculatePartialSelection(SelectionNode node) {
		SelectionFlagSet sel = selectionOf(node);
		sel.remove(NodeFlag.CALC_UPSTREAM);
		// Only a node with no selection of its own can become partial. The first included child
		// decides, and later children are not looked at.
		if (sel.getFinalSelection(false).isEmpty()) {
			for (SelectionNode child : childrenOf(node)) {
				SelectionFlagSet csel = child.getSelectionFlagSets();
				Set<NodeFlag> cfinal = csel != null ? csel.getFinalSelection(true) : null;
				if (cfinal != null && cfinal.contains(NodeFlag.INCLUDED)) {
					// The source is taken from the child. For example, a child with {USER,
					// INCLUDED} gives {USER, INCLUDED, PARTIAL, CALC_UPSTREAM}.
					sel.set(node.getNodeType(), EnumSet.of(NodeFlag.getSource(cfinal), NodeFlag.INCLUDED, NodeFlag.PARTIAL,
							NodeFlag.CALC_UPSTREAM));
					break;
				}
			}
		}
		node.setSelectionFlagSet(sel);
	}

	// queries

	/**
	 * @return true if the node itself (not by inheritance) is included
	 */
	public static boolean isMarkedInluded(SelectionNode node) {
		return isMarked(node, NodeFlag.INCLUDED);
	}

	/**
	 * @return true if the node itself (not by inheritance) is excluded
	 */
	public static boolean isMarkedExcluded(SelectionNode node) {
		return isMarked(node, NodeFlag.EXCLUDED);
	}

	private static boolean isMarked(SelectionNode node, NodeFlag selection) {
		SelectionFlagSet sel = node != null ? node.getSelectionFlagSets() : null;
		if (sel == null) {
			return false;
		}
		Set<NodeFlag> flags = sel.getFinalSelection(false);
		// Partial and inherited inclusions do not count as marked.
		return flags.contains(selection) && !flags.contains(NodeFlag.PARTIAL) && !flags.contains(NodeFlag.CALC_DOWNSTREAM);
	}

	public static boolean hasAtLeastOneIncludeFilter(SelectionNode node) {
		return hasRule(node, NodeFlag.INCLUDED);
	}

	private static boolean hasRule(SelectionNode node, NodeFlag selection) {
		List<SelectionRule> rules = node.getNodeRules();
		if (rules != null) {
			for (SelectionRule rule : rules) {
				if (rule.getSelectionFlags() != null && rule.getSelectionFlags().contains(selection)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if the node or a node below it is excluded or has an exclusion rule
	 */
	public static boolean hasExclusionInTreeSegment(SelectionNode node) {
		SelectionFlagSet sel = node.getSelectionFlagSets();
		// The flag check covers all of the node's sets, inherited ones too.
		if ((sel != null && sel.contains(NodeFlag.EXCLUDED)) || hasRule(node, NodeFlag.EXCLUDED)) {
			return true;
		}
		for (SelectionNode child : childrenOf(node)) {
			if (hasExclusionInTreeSegment(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the node or a node below it is (partially) included or has an inclusion rule
	 */
	public static boolean hasPotentialInclusion(SelectionNode node) {
		SelectionFlagSet sel = node.getSelectionFlagSets();
		if ((sel != null && sel.hasSomeIncluded()) || hasAtLeastOneIncludeFilter(node)) {
			return true;
		}
		for (SelectionNode child : childrenOf(node)) {
			if (hasPotentialInclusion(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the selection attributes of a stored node: "select" (included / excluded; or the older "checked" /
	 * "excluded" = true), stored as explicit selection, and "source" / "origin".
	 */
	public static Set<NodeFlag> getAttributes(Node node) {
		Set<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (!(node instanceof Element)) {
			return result;
		}
		Element element = (Element) node;
		// "select" wins over the older attributes. When both older ones are true, "excluded" is
		// taken.
		NodeFlag select = NodeFlag.getSelectionFlag(element.getAttribute("select"), null);
		if (select == null && Boolean.parseBoolean(element.getAttribute("excluded"))) {
			select = NodeFlag.EXCLUDED;
		} else if (select == null && Boolean.parseBoolean(element.getAttribute("checked"))) {
			select = NodeFlag.INCLUDED;
		}
		// Values are matched case-insensitively against the names of source flags. Unknown values
		// are ignored, and both attributes may add a flag.
		for (String name : new String[]{"source", "origin"}) {
			String value = element.getAttribute(name).trim().toUpperCase(Locale.ROOT);
			for (NodeFlag flag : NodeFlag.values()) {
				if (flag.isSource() && flag.name().equals(value)) {
					result.add(flag);
				}
			}
		}
		if (select != null) {
			result.add(select);
			result.add(NodeFlag.PERSISTENT);
			// USER is the default only for a selected node. Without a selection the source flags
			// are returned without PERSISTENT.
			if (NodeFlag.getSourceFlags(result).isEmpty()) {
				result.add(NodeFlag.USER);
			}
		}
		return result;
	}

	// finding nodes

	private static boolean sameName(String name1, String name2) {
		// A null name never matches.
		return name1 != null && name2 != null && FileUtils.fixNameSearchCase(name1).equals(FileUtils.fixNameSearchCase(name2));
	}

	private static List<ComputerNode> getComputerNodes(SelectionNode root) {
		List<ComputerNode> result = new ArrayList<ComputerNode>(1);
		if (root instanceof ComputerNode) {
			result.add((ComputerNode) root);
			return result;
		}
		for (SelectionNode child : childrenOf(root)) {
			// Only SET nodes are searched further. A computer node is returned without looking
			// into its children.
			if (child instanceof ComputerNode || child.getNodeType() == BackupTreeNodeType.SET) {
				result.addAll(getComputerNodes(child));
			}
		}
		return result;
	}

	/**
	 * @return the computer node of that name, else the first computer node, or null
	 */
	public static SelectionNode getComputerNode(SelectionNode root, String name) {
		List<ComputerNode> nodes = getComputerNodes(root);
		for (ComputerNode node : nodes) {
			// This compares ignoring case, unlike sameName.
			if (name != null && name.equalsIgnoreCase(node.getName())) {
				return node;
			}
		}
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/**
	 * @return the computer node showing the user documents folder, else the first computer node, or null
	 */
	public static SelectionNode getComputerNode(SelectionNode root, File userDocumentsFolder) {
		List<ComputerNode> nodes = getComputerNodes(root);
		for (ComputerNode node : nodes) {
			List<SelectionNode> docs = node.getUserDocumentsNodes();
			if (userDocumentsFolder != null && docs != null) {
				for (SelectionNode doc : docs) {
					if (doc instanceof VirtualFileSystemNode && userDocumentsFolder.equals(((VirtualFileSystemNode) doc).getFile())) {
						return node;
					}
				}
			}
		}
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	/**
	 * @return the (non virtual) file system root node of the volume, searched outside file system and plug-in nodes
	 */
	public static FileSystemNode findFileSystemRoot(SelectionNode root, String volume) {
		if (root == null || volume == null) {
			return null;
		}
		String wanted = FileUtils.normalizeVolumeName(volume);
		for (SelectionNode child : childrenOf(root)) {
			// Virtual and plug-in subtrees are skipped. A non-matching file system node is not
			// descended into, so only roots are found.
			if (child instanceof VirtualFileSystemNode || child instanceof PluginRootNode) {
				continue;
			}
			if (child instanceof FileSystemNode) {
				if (sameName(FileUtils.normalizeVolumeName(child.getName()), wanted)) {
					return (FileSystemNode) child;
				}
			} else {
				FileSystemNode result = findFileSystemRoot(child, volume);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * @param path the volume followed by the names of the folders and file
	 * @param build whether missing nodes are made (with their selection derived from their parent)
	 * @param add whether made nodes are added to the tree
	 * @return the node, or null if it is missing and not built
	 */
	public static FileSystemNode findFileSystemSelectionNode(FileSystemNode volumeRoot, String[] path, boolean build, boolean add) {
		FileSystemNode node = volumeRoot;
		// path[0] names the volume and is skipped. The walk stops with null at a child that is not
		// a file system node.
		for (int i = 1; node != null && i < path.length; i++) {
			SelectionNode child = findChild(node, path[i]);
			if (child == null && build) {
				child = NodeFactory.getInstance().createFileSystemNode(node, new File(node.getFile(), path[i]));
				if (add) {
					node.addChildren(child);
				}
				// The new node's selection is derived even when it is not added to the tree.
				calculateOwnSelection(child);
			}
			node = child instanceof FileSystemNode ? (FileSystemNode) child : null;
		}
		return node;
	}

	private static SelectionNode findChild(SelectionNode parent, String name) {
		for (SelectionNode child : childrenOf(parent)) {
			if (sameName(child.getName(), name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Finds a node by the names of the path from {@code path[index]} on; the first name may name the start node
	 * itself or one of its children, a volume is also found below the computer nodes. Missing file system nodes are
	 * built as by
	 * {@link #findFileSystemSelectionNode(FileSystemNode, String[], boolean, boolean)}.
	 */
	public static SelectionNode findSelectionNode(SelectionNode root, String[] path, int index, boolean build, boolean add) {
		if (root == null || path == null || index >= path.length) {
			return root;
		}
		SelectionNode node = root;
		int i = index;
		// The first name may name the start node itself; it is consumed only then.
		if (sameName(root.getName(), path[i])) {
			i++;
		}
		for (; node != null && i < path.length; i++) {
			SelectionNode child = findChild(node, path[i]);
			// Below non file system nodes, a volume can lie deeper than one level.
			if (child == null && !(node instanceof FileSystemNode)) {
				child = findFileSystemRoot(node, path[i]);
			}
			if (child == null && build && node instanceof FileSystemNode) {
				// The rest starts with the current node's name, because
				// findFileSystemSelectionNode skips rest[0]. For example, path {"C:", "Users",
				// "a", "b"} with i = 2 at node "Users" gives rest {"Users", "a", "b"}.
				String[] rest = new String[path.length - i + 1];
				rest[0] = node.getName();
				System.arraycopy(path, i, rest, 1, path.length - i);
				return findFileSystemSelectionNode((FileSystemNode) node, rest, build, add);
			}
			node = child;
		}
		return node;
	}

	/**
	 * Finds a file system node by its path (volume first) below the backup set's root.
	 */
	public static SelectionNode findNode(SelectionNode root, String[] path, int index, boolean build, boolean add) {
		if (path == null || index >= path.length) {
			return null;
		}
		FileSystemNode volume = findFileSystemRoot(root, path[index]);
		if (volume == null) {
			return null;
		}
		// The volume name stays first, as findFileSystemSelectionNode expects.
		String[] rest = new String[path.length - index];
		System.arraycopy(path, index, rest, 0, rest.length);
		return findFileSystemSelectionNode(volume, rest, build, add);
	}
}
