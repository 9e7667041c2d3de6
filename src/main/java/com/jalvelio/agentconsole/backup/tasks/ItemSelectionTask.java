/*
 * Applies a check or uncheck to the items selected in a list. It reads the checked state from the
 * event source and turns each selected item into a Selectable. It takes the node type from the
 * first item and hands the whole array, with the matching NodeFlag, to the supplied SelectionTask.
 * The tree and table are repainted afterwards.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupNodeUtils;
import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.selectiontasks.SelectionTask;
import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;

public class ItemSelectionTask implements Runnable {

	private final Object source;
	private final BackupSelectionPanel backupSelectionPanel;
	private final DynamicTree<BackupTreeNode> tree;
	private final BeanTable<File, File> table;
	private final ItemListI<?> list;
	private final SelectionTask task;

	public ItemSelectionTask(Object source, BackupSelectionPanel backupSelectionPanel, DynamicTree<BackupTreeNode> tree, BeanTable<File, File> table, ItemListI<?> list, SelectionTask task) {
		this.source = source;
		this.backupSelectionPanel = backupSelectionPanel;
		this.tree = tree;
		this.table = table;
		this.list = list;
		this.task = task;
	}


	public void run() {
		Boolean isChecked = CheckBoxUtils.isChecked(source);
		// A source that is not a check box (null from CheckBoxUtils) counts as checked, so a plain
		// button or menu action always selects.
		boolean checked = isChecked != null ? isChecked : true;

		final Selectable[] itemsArray = Itq.from(list.getSelectedItems())
			.cast(Object.class)
			.select(new Transform<Object, Selectable>() {
				public Selectable transform(Object item) {
					if (item instanceof Selectable) {
						return (Selectable)item;
					}

					// Items that are not already Selectable are looked up through the panel as
					// backup nodes.
					return backupSelectionPanel.getBackupNode(item);
				}
			}).toList().toArray(new Selectable[0]);

		// An empty selection performs nothing and skips the repaint.
		if (itemsArray.length == 0) {
			return;
		}

		// Only the first item's type is read, and the flag built from it is applied to every item.
		// A type that cannot be found throws before anything is changed.
		BackupTreeNodeType type = BackupNodeUtils.getItemType(itemsArray[0]);
		if (type == null) {
			throw new IllegalArgumentException("Could not determine item type for item: " + itemsArray[0].getClass().getName());
		}

		task.perform(itemsArray, checked, NodeFlag.getInstance(type));

		tree.repaint();
		table.repaint();
	}

}
