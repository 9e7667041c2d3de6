/*
 * Turns each select request into a DetailSelectTask built from the panel, the tree and the detail
 * table. It runs the task on a new thread, so sendRequest returns without waiting for the
 * selection work.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.tasks.DetailSelectTask;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.beantable.BeanTable;

import java.io.File;

import javax.swing.JTree;

import org.apache.log4j.Logger;

public class DetailBackupTreeSelectRequestListener implements
		SelectRequestListenerI<Selectable> {
	
	private static final Logger log = Logger.getLogger(DetailBackupTreeSelectRequestListener.class);

	private final BackupSelectionPanel backupSelectionPanel;
	private final JTree tree;
	private final BeanTable<File, File> table;
	
	public DetailBackupTreeSelectRequestListener(final BackupSelectionPanel backupSelectionPanel,
			final JTree tree,
			final BeanTable<File, File> table) {
		this.backupSelectionPanel = backupSelectionPanel;
		this.tree = tree;
		this.table = table;
	}

	@Override
	public void sendRequest(SelectRequest<Selectable> request) {
		try {
			DetailSelectTask target = new DetailSelectTask(backupSelectionPanel, tree, table, request);
			// Each request gets its own thread. The catch logs failures from building or starting
			// the task; errors inside the running task never reach it.
			new Thread(target).start();
		} catch (Exception e) {
			log.error("Error executing select task.", e);
		}
	}

}
