package com.jalvelio.agentframework.selection;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the backup tree as the console sees it: type, name (and id), selection and attributes, linked to its
 * parent. The service sends these for its selection nodes and finds its nodes again by their path.
 */
public class BackupTreeNode implements SelectionNode, Selectable, Serializable, Comparable<BackupTreeNode> {

	private static final long serialVersionUID = 1L;

	private final BackupTreeNode parent;

	private final BackupTreeNodeType type;

	private final String name;

	private final String id;

	/**
	 * Returned live by getAttributes, so changes made there change the node.
	 */
	private final Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);

	private SelectionFlagSet selection;

	private String peerPath;

	private String key;

	/**
	 * Children, the object, the Swing node and the loading state do not travel with a serialized
	 * node. The receiver starts with no children, and getObject makes the File again.
	 */
	private transient List<SelectionNode> children;

	private final List<SelectionRule> rules = new ArrayList<SelectionRule>(0);

	private transient Object object;

	private transient DefaultMutableTreeNode treeNode;

	/**
	 * Volatile because the flag is set and read on different threads.
	 */
	private transient volatile boolean loading;

	public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, String id, SelectionFlagSet selection,
			NodeFlag... attributes) {
		this.parent = parent;
		this.type = type;
		this.name = name;
		this.id = id;
		this.selection = selection;
		if (attributes != null) {
			// An explicit null array is accepted as no attributes.
			Collections.addAll(this.attributes, attributes);
		}
	}

	public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, SelectionFlagSet selection, NodeFlag... attributes) {
		this(parent, type, name, null, selection, attributes);
	}

	public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, NodeFlag... attributes) {
		this(parent, type, name, null, null, attributes);
	}

	public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, Selectable object, NodeFlag... attributes) {
		// The selection is read from the object once, here.
		this(parent, type, name, null, object != null ? object.getSelectionFlagSets() : null, attributes);
		this.object = object;
	}

	public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, String id, EnumSet<NodeFlag> attributes) {
		// The cast picks the first constructor. An uncast null would match this constructor's
		// EnumSet parameter and call itself. The attributes must not be null.
		this(parent, type, name, id, (SelectionFlagSet) null);
		this.attributes.addAll(attributes);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the id of the node (plug-in nodes), else its name
	 */
	public String getID() {
		return id != null ? id : name;
	}

	/**
	 * @return the id of the plug-in the node belongs to, or null
	 */
	public String getPluginID() {
		// Starts at the node itself. It returns the id of the nearest PLUGIN node, which is null
		// if that node was made without an id.
		for (BackupTreeNode node = this; node != null; node = node.parent) {
			if (node.type == BackupTreeNodeType.PLUGIN) {
				return node.id;
			}
		}
		return null;
	}

	@Override
	public BackupTreeNodeType getNodeType() {
		return type;
	}

	@Override
	public BackupTreeNode getParent() {
		return parent;
	}

	/**
	 * @return the path of the node: a file path for file system nodes, else the names from the top joined by '/'
	 */
	public String getAbsolutePath() {
		// A node below a typeless parent, or at the top, is its name alone.
		if (parent == null || parent.type == null) {
			return name;
		}
		if (type != null && type.isFileSystemObject() && parent.type.isFileSystemObject()) {
			// File joins with the platform separator, as "C:\" and "Users" give "C:\Users" on
			// Windows.
			return new File(parent.getAbsolutePath(), name).getPath();
		}
		// A file system node below a non-file node carries the full path as its name.
		if (!parent.type.isFileSystemObject() && type != null && type.isFileSystemObject()) {
			return name;
		}
		// Other nodes join with '/', as parent path "pc" and name "sql" give "pc/sql".
		return parent.getAbsolutePath() + "/" + name;
	}

	@Override
	public String getQualifiedName() {
		return getAbsolutePath();
	}

	/**
	 * @return the path of the file (or plug-in object) the node stands for
	 */
	public String getObjectPath() {
		return getAbsolutePath();
	}

	/**
	 * @return the object the node was made for, or the file of a file system node
	 */
	public Object getObject() {
		if (object == null && type != null && type.isFileSystemObject()) {
			// Made once from the path and kept after that.
			object = new File(getObjectPath());
		}
		return object;
	}

	/**
	 * @return the key identifying the node in the console's tree
	 */
	public String getKey() {
		if (key == null) {
			// Cached; parent, type and name are final, so the key cannot change. For example
			// "FOLDER:C:\Users".
			key = type + ":" + getAbsolutePath();
		}
		return key;
	}

	public String getPeerPath() {
		return peerPath;
	}

	public void setPeerPath(String peerPath) {
		this.peerPath = peerPath;
	}

	/**
	 * @return true for nodes mirroring a folder elsewhere (e.g. the user's documents)
	 */
	public boolean isVirtual() {
		return peerPath != null;
	}

	@Override
	public Set<NodeFlag> getAttributes() {
		return attributes;
	}

	public void addAttribute(NodeFlag flag) {
		attributes.add(flag);
	}

	/**
	 * @return the Swing tree node holding this node
	 */
	public synchronized DefaultMutableTreeNode getTreeNode() {
		if (treeNode == null) {
			treeNode = new DefaultMutableTreeNode(this);
		}
		// Created once per node and kept; it is not serialized.
		return treeNode;
	}

	public void loadingStarted() {
		loading = true;
	}

	public void loadingCompleted() {
		loading = false;
	}

	/**
	 * @return true while a request for the node is in progress
	 */
	public boolean isLoading() {
		return loading;
	}

	// selection

	@Override
	public SelectionFlagSet getSelectionFlagSets() {
		return selection;
	}

	@Override
	public void setSelectionFlagSet(SelectionFlagSet selection) {
		this.selection = selection;
	}

	@Override
	public void setSelectionSet(Set<NodeFlag> flags) {
		if (selection == null) {
			selection = new SelectionFlagSet();
		}
		selection.set(type, flags);
	}

	@Override
	public Selection getSelection() {
		return selection != null ? selection.getSelection(type) : null;
	}

	@Override
	public void setSelection(Selection sel) {
		// Null gives an empty flag set, not a null selection.
		selection = sel != null ? new SelectionFlagSet(sel.getFlags()) : new SelectionFlagSet();
	}

	@Override
	public boolean isIncluded() {
		return selection != null && selection.isIncluded();
	}

	@Override
	public boolean isExcluded() {
		return selection != null && selection.isExcluded();
	}

	// children (known on the side holding the node only)

	private List<SelectionNode> children() {
		if (children == null) {
			children = new ArrayList<SelectionNode>(0);
		}
		return children;
	}

	@Override
	public SelectionNode[] getChildren() {
		return children().toArray(new SelectionNode[children().size()]);
	}

	@Override
	public List<SelectionNode> getChildrenList() {
		return Collections.unmodifiableList(children());
	}

	@Override
	public SelectionNode findChild(String childName) {
		for (SelectionNode child : children()) {
			if (child.getName() != null && child.getName().equals(childName)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void addChildren(SelectionNode... nodes) {
		if (nodes != null) {
			addChildren(Arrays.asList(nodes));
		}
	}

	@Override
	public void addChildren(Collection<? extends SelectionNode> nodes) {
		if (nodes == null) {
			return;
		}
		for (SelectionNode child : nodes) {
			// Null and already-held children are skipped. Holding is decided by equals, so a
			// second node of the same type and path is not added.
			if (child != null && !children().contains(child)) {
				children().add(child);
			}
		}
	}

	@Override
	public void removeChild(SelectionNode child) {
		children().remove(child);
	}

	@Override
	public boolean cleanup() {
		// Loops over a copy, so the removal below does not disturb it.
		for (SelectionNode child : getChildren()) {
			if (child.cleanup()) {
				children().remove(child);
			}
		}
		// The node can be dropped once it has no children, no rules and no persistent flags.
		return children().isEmpty() && rules.isEmpty() && (selection == null || selection.getPersistentFlags() == null);
	}

	@Override
	public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation) {
		for (SelectionNode child : getChildren()) {
			if (filter == null || filter.accept(child)) {
				operation.perform(child);
			}
		}
	}

	@Override
	public SelectionNode[] scanSelectedChildren(BackupSetI backupSet) {
		List<SelectionNode> result = new ArrayList<SelectionNode>(children().size());
		for (SelectionNode child : children()) {
			SelectionFlagSet sel = child.getSelectionFlagSets();
			// Partially selected children count as well, as their descendants may be included.
			if (sel != null && (sel.isIncluded() || sel.getFinalSelection(true).contains(NodeFlag.PARTIAL))) {
				result.add(child);
			}
		}
		return result.toArray(new SelectionNode[result.size()]);
	}

	@Override
	public SelectionNode getPeer(boolean addToBackupSet) {
		return this;
	}

	/**
	 * @return the id of the node
	 */
	@Override
	public String getNodeData() {
		return getID();
	}

	/**
	 * A console node carries no meta data; the service's plug-in nodes do.
	 */
	@Override
	public String getNodeMetaData(MetaDataType preferredType) {
		return null;
	}

	// rules

	@Override
	public void addRule(SelectionRule rule) {
		if (rule != null && !rules.contains(rule)) {
			rules.add(rule);
		}
	}

	@Override
	public void removeRule(SelectionRule rule) {
		rules.remove(rule);
	}

	@Override
	public List<SelectionRule> getNodeRules() {
		// The live list; getRulesList gives a copy.
		return rules;
	}

	@Override
	public List<SelectionRule> getRulesList() {
		return new ArrayList<SelectionRule>(rules);
	}

	@Override
	public List<SelectionRule> getAllRules() {
		// Own rules come first, then those of each ancestor, nearest first.
		List<SelectionRule> result = new ArrayList<SelectionRule>(rules);
		if (parent != null) {
			result.addAll(parent.getAllRules());
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash use the key only, so nodes of the same type and path are equal
		// across trees.
		return o instanceof BackupTreeNode && getKey().equals(((BackupTreeNode) o).getKey());
	}

	/** Orders sibling nodes as the tree shows them: by name, ignoring case where the file system does; then by key. */
	@Override
	public int compareTo(BackupTreeNode o) {
		// Ties are broken by the key, so "a" and "A" on a case-insensitive system still order
		// apart, and so do a folder and a file of the same name.
		int c = OperatingSystem.isCaseSensitive() ? name.compareTo(o.name) : name.compareToIgnoreCase(o.name);
		return c != 0 ? c : getKey().compareTo(o.getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
