/*
 * Menu action that applies a SelectionTask to the current selection of a backup tree, detail table
 * and item list. The action's name and icon come from the task. allowDisplay uses the selected
 * items to decide whether the action should be shown. actionPerformed wraps the views and task in
 * an ItemSelectionTask and hands it to the panel through queueBackgroundTask.
 */
package com.jalvelio.agentconsole.backup.actions;

import com.jalvelio.agentconsole.backup.BackupNodeUtils;
import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.selectiontasks.SelectionTask;
import com.jalvelio.agentconsole.backup.tasks.ItemSelectionTask;
import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.beantable.BeanTable;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * ItemSelectionAction is a way of executing basic actions without having to subclass the
 * BackupSelectionPanel class.
 * <p>
 * When activated, it queues an {@link ItemSelectionTask} on the parent BackupSelectionPanel
 * to do the actual work.
 */
public class ItemSelectionAction extends AbstractAction implements SelectionAction {
	private final ItemListI<?> list;
	private final SelectionTask selectionTask;
	private final DisplayMode displayMode;
	private BackupSelectionPanel backupSelectionPanel;
	private final DynamicTree<BackupTreeNode> tree;
	private final BeanTable<File, File> table;

	public ItemSelectionAction(final BackupSelectionPanel backupSelectionPanel, final DynamicTree<BackupTreeNode> tree,
	        final BeanTable<File, File> table, final ItemListI<?> list, final SelectionTask selectionTask,
	        final DisplayMode displayMode) {
		// The task's toString becomes the action name, which is the text a menu item built from
		// this action displays.
		super(selectionTask.toString(), selectionTask.getIcon());

		this.backupSelectionPanel = backupSelectionPanel;
		this.tree = tree;
		this.table = table;
		this.list = list;
		this.selectionTask = selectionTask;
		this.displayMode = displayMode;
	}


	/**
	 * Returns true if the menu item is to be displayed, otherwise false.
	 */
	public boolean allowDisplay() {
		// A null mode means no restriction, so the action is always shown.
		if (displayMode == null) {
			return true;
		}

		// Only the first selected item is tested, because every case returns on it. An empty
		// selection skips the loop and reaches the final return true; for example, FOLDERS_ONLY
		// with nothing selected still displays.
		for (final Object obj : list.getSelectedItems()) {
			switch (displayMode) {
			case FOLDERS_ONLY:
				return BackupNodeUtils.isFolder(obj);

			case FILES_ONLY:
				return BackupNodeUtils.isFile(obj);

			case PLUGINS_ONLY:
				return BackupNodeUtils.isPlugin(obj);

			case FILESYSTEM:
				return BackupNodeUtils.isFolder(obj) || BackupNodeUtils.isFile(obj);

			case ALWAYS:
				return true;

			}
		}
		return true;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The event source is passed to the task along with every view given at construction.
		final Runnable task = new ItemSelectionTask(e.getSource(), backupSelectionPanel, tree, table, list, selectionTask);
		backupSelectionPanel.queueBackgroundTask(task);
	}
}
