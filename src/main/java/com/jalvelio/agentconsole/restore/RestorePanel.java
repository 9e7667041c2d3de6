/*
 * Declares what the restore browser panel offers its callers: a tree of backup nodes, archive and
 * snapshot nodes, a file table for the selected node and operations to start a restore.
 * Implementations fill nodes from index iterators, keep per-node selection models and switch
 * between backup sets. Index access can fail with IndexException, and long loads can be
 * interrupted.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.selection.SelectionModel;

import java.awt.Window;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public interface RestorePanel
{

	public abstract boolean hasSelected();

	/**
	 * Asks the same question as the no-argument form, but for the given tree node only.
	 */
	public abstract boolean hasSelected(DefaultMutableTreeNode node);

	public abstract void performRestore();

	/**
	 * Restores a ready-made RestoreSet with options chosen beforehand, using parentDialog as the
	 * owner of any window shown meanwhile.
	 */
	public abstract void performRestoreFromList(RestoreSet list, Window parentDialog, ExtractOptions extractOptions);

	public abstract void doSetupFirst();

	public abstract void resetTree()throws IndexException;

	public abstract TreeNode getArchiveNode();
	
	public abstract DefaultMutableTreeNode getLastBackupNode();

	public abstract TreeNode getSnapshotsNode();
	
	public abstract Properties getUserInfoProperties();

	public abstract void setUserInfoProperties(Properties properties);

	public abstract void searchAction();

	public abstract void updateLastBackupNode();
	
	public abstract long getArchiveDate();
	
	public abstract void setActiveBackupSet(BackupSetId backupSetId);
	
	public abstract void refreshTableModel();

	/**
	 * Adds the items from the iterator under the node, with path giving their location; callers
	 * must handle interruption and index failures, since both can occur before the iterator is
	 * used up.
	 */
	public abstract void addItemsToNode(DefaultMutableTreeNode node,Iterator<RestoreNodeItem> itemsIterator, String path)throws InterruptedException, IndexException;

	public abstract boolean updateFileTable(final DefaultMutableTreeNode selection);

	public abstract void repaint();

	public abstract void displayArchivedDates(final Date[][] allHistoryDates);

	public abstract void updateView();

	/**
	 * Returns iterator with all top level nodes.
	 * @return Iterator
	 */
	public abstract Iterator<DefaultMutableTreeNode> backupNodesIterator();


	/**
	 * 
	 * @param node Tree Node
	 * @return SelectionModel
	 * @throws InterruptedException 
	 */
	public abstract SelectionModel getSelectionModel(DefaultMutableTreeNode node)throws InterruptedException;

	public abstract void selectPath(TreePath path);

}
