package com.jalvelio.agentframework.selection;

import com.jalvelio.util.invoke.constructs.Operation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A node of a backup set's selection tree: the computer, volumes, folders, files and plug-in items with their
 * selection and the rules set on them.
 */
public interface SelectionNode {

	String getName();

	/**
	 * @return the name that identifies the node outside the tree (e.g. the absolute path)
	 */
	String getQualifiedName();

	BackupTreeNodeType getNodeType();

	/**
	 * @return the node's modifiable attributes (node type, source and selection flags)
	 */
	Set<NodeFlag> getAttributes();

	SelectionNode getParent();

	SelectionNode[] getChildren();

	List<SelectionNode> getChildrenList();

	SelectionNode findChild(String name);

	void addChildren(SelectionNode... children);

	void addChildren(Collection<? extends SelectionNode> children);

	void removeChild(SelectionNode child);

	/**
	 * Removes descendants that hold no selection or rules.
	 *
	 * @return true if this node holds no selection anymore
	 */
	boolean cleanup();

	/**
	 * Scans the actual children of the node (files of a folder, items of a plug-in).
	 */
	void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation);

	/**
	 * @return the actual children of the node that are included or partially included in the backup
	 */
	SelectionNode[] scanSelectedChildren(BackupSetI backupSet);

	/**
	 * @param addToBackupSet whether a peer missing from the backup set is added to it
	 * @return the node this one mirrors (virtual nodes), or this node
	 */
	SelectionNode getPeer(boolean addToBackupSet);

	String getNodeData();

	String getNodeMetaData(MetaDataType preferredType);

	// selection

	SelectionFlagSet getSelectionFlagSets();

	void setSelectionFlagSet(SelectionFlagSet selection);

	/**
	 * Sets the flags of their source and kind in the node's selection.
	 */
	void setSelectionSet(Set<NodeFlag> flags);

	Selection getSelection();

	void setSelection(Selection selection);

	boolean isIncluded();

	boolean isExcluded();

	// rules

	void addRule(SelectionRule rule);

	void removeRule(SelectionRule rule);

	/**
	 * @return the rules set on this node
	 */
	List<SelectionRule> getNodeRules();

	/**
	 * @return the rules set on this node (the list shown to the user)
	 */
	List<SelectionRule> getRulesList();

	/**
	 * @return the rules applying to the children of this node: its own and those of its ancestors
	 */
	List<SelectionRule> getAllRules();
}
