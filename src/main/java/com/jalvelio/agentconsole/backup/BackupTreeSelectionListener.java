package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.agentframework.selection.beantable.FileBeanTableModel;

import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * This is the listener that responds to tree panel selections.
 */
class BackupTreeSelectionListener implements TreeSelectionListener {
	
	private static final Logger log = Logger.getLogger(BackupTreeSelectionListener.class);

	private final BackupSelectionPanel backupSelectionPanel;
	private final BeanTable<File, File> table;
	private final FileBeanTableModel<File, File> tableModel;

	/**
	 * Create a new tree panel selection listener.
	 * 
	 * @param backupSelectionPanel
	 *            The panel that shows the detail pages.
	 * @param table
	 *            The detail table.
	 * @param tableModel
	 *            The model of the detail table.
	 */
	BackupTreeSelectionListener(final BackupSelectionPanel backupSelectionPanel, final BeanTable<File, File> table, FileBeanTableModel<File, File> tableModel) {
		this.backupSelectionPanel = backupSelectionPanel;
		this.table = table;
		this.tableModel = tableModel;
	}

	/**
	 * Process events when the tree selection changes.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		try {
			// Clears the table and its parent when the path ends in no node.
			final Object node = event.getPath().getLastPathComponent();
			if (node == null) {
				tableModel.clear();
				table.setParentNode(null);
				return;
			}			
			
			// Cleared before the type checks so that no branch, early returns included, keeps the
			// previous folder as the table parent.
			table.setParentNode(null);
			
			if (! (node instanceof DefaultMutableTreeNode) ) {
				log.error("Unexpected selected node type: " + node.getClass().getName());
				return;
			}

            final Object data = ((DefaultMutableTreeNode)node).getUserObject();
            BackupTreeNode btnode = data instanceof BackupTreeNode ? (BackupTreeNode) data : null;
			final Object ndata = btnode != null ? btnode.getObject() : null;

			// Runs once the table load is done: it sorts and displays the rows first, then lifts
			// the busy block on the panel.
			TaskFinishedCallBack tableDataLoadedCallBack = new TaskFinishedCallBack() {
				@Override
				public void setResult(Object resultObject) {
				}

				public void finished() {
					tableModel.sortDataAndDisplay();
					backupSelectionPanel.setBusyBlocked(false);
				}
			};
			// The root node is recognised by its user object being the string "ROOT".
			if ("ROOT".equals(data)) {
				// nothing to show for the root node
				return;
			} else if (data instanceof File) {
				backupSelectionPanel.displayDetailPage(BackupSelectionPanel.FOLDER_DETAIL);
				table.setParentNode(btnode);
				tableModel.load((File) data, tableDataLoadedCallBack);
			} else if (ndata instanceof File) {
				backupSelectionPanel.displayDetailPage(BackupSelectionPanel.FOLDER_DETAIL);
				table.setParentNode(btnode);
				tableModel.load((File) ndata, tableDataLoadedCallBack);
			} else if (BackupNodeUtils.isPluginNode(btnode))  {
                backupSelectionPanel.showPluginDetail(btnode);
			} else if (data instanceof BackupTreeNode) {
				log.debug("Unhandled node data type: " + data.getClass().getName());
			} else {
				log.error("Unexpected node data type: " + data.getClass().getName());
			}
		} catch (Exception e) {
			// If table is not able to update, ignore for now.
			log.warn("Could not update table for tree node change", e);
		}
	}
}
