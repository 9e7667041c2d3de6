/*
 * Selection task for the detail table. It runs the inherited SelectTask work first. When the
 * inherited parent field is set, it updates the affected nodes in the backup selection panel and
 * refreshes the panel with no detail table action. A failure there is logged as a warning and
 * passed to requestFailed. When a response arrives, the table is fully refreshed if the inherited
 * handling returns false, and only repainted if it returns true.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.util.file.FileSet;

import java.io.File;

import javax.swing.JTree;

import org.apache.log4j.Logger;

public class DetailSelectTask extends SelectTask {

	private static final Logger log = Logger.getLogger(DetailSelectTask.class);

	private final BackupSelectionPanel backupSelectionPanel;
	private final BeanTable<File, File> table;

	public DetailSelectTask(BackupSelectionPanel backupSelectionPanel, JTree tree, BeanTable<File, File> table, SelectRequest<?> request) throws Exception {
		super(backupSelectionPanel, tree, request);

		this.backupSelectionPanel = backupSelectionPanel;
		this.table = table;
	}

	@Override
	public void run() {
		super.run();

		try {
			if (parent != null) {
				backupSelectionPanel.updateAffectedNodes(parent, false, false);
				backupSelectionPanel.refresh(DetailTableRefreshAction.None);
			}
		} catch (Exception e) {
			log.warn("Selection update failed", e);
			requestFailed(e);
		}
	}

	@Override
	protected boolean responseReceived(FileSet updated) {
		boolean result = super.responseReceived(updated);
		if (!result) {
			table.refresh();
		} else {
			table.repaint();
		}
		return result;
	}
}
