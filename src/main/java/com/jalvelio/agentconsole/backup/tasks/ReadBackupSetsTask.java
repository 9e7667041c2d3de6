/*
 * Fetches the backup sets from the backup tree service on the calling thread. It then replaces the
 * contents of the caller's list with them on the Swing event thread; a null result just clears the
 * list. If the fetch fails, the message is shown in an error dialog or only logged, depending on
 * showError, and the list is left as it was.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.MessageDialogUtils;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ReadBackupSetsTask implements Runnable {

	private static final Logger log = Logger.getLogger(ReadBackupSetsTask.class);

	private final JComponent parent;
	private final List<BackupSetId> backupSets;
	private final boolean showError;

	public ReadBackupSetsTask(JComponent parent, List<BackupSetId> backupSets, boolean showError) {
		this.parent = parent;
		this.backupSets = backupSets;
		this.showError = showError;
	}

	public void run() {
		try {
			// Obtain backup set list
			SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
			final BackupSetList sets = service.listBackupSets();

			// The caller's list is cleared and refilled only inside this queued runnable, so all
			// changes to it happen on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					backupSets.clear();
					if (sets != null) {
						for (BackupSetId set : sets.list()) {
							backupSets.add(set);
						}
					}
				}
			});
		} catch (Exception e) {
			// Exceptions without a message fall back to a localized hint text.
			String message = e.getMessage() != null ? e.getMessage() : Shortcuts.$S("RUNNER_Hint_NoSrc");
			if (showError) {
				MessageDialogUtils.error(parent, message);
			} else {
				log.error(message, e);
			}
		}
	}
}
