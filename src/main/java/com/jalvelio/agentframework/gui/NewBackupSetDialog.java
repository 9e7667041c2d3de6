/*
 * Shows the inherited name dialog for a new backup set. Once a name passes the inherited checks,
 * it creates the set with a random UUID and an empty Schedule, and getBackupSet reports the result
 * after the modal dialog closes.
 */
package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetManagerI;

import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/** Asks for a name and creates a backup set of it, without a schedule. */
public class NewBackupSetDialog extends BackupSetNameDlg {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(NewBackupSetDialog.class);

	private final BackupSetManagerI manager;
	private BackupSetId created;

	public NewBackupSetDialog(JFrame owner, BackupSetManagerI manager) {
		// Every existing name counts as taken, read once when the dialog is built.
		super(owner, namesOf(manager, null), "B_S_Create_new_backup_set");
		this.manager = manager;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			created = null;
			// editName shows the dialog through the superclass rather than this override, so this
			// does not recurse. It blocks until the dialog is hidden.
			editName(null);
		} else {
			super.setVisible(false);
		}
	}

	@Override
	protected boolean accept(String name) {
		try {
			created = manager.createBackupSet(name, UUID.randomUUID(), new Schedule());
			return true;
		} catch (Exception e) {
			log.error("Could not create backup set " + name, e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** The backup set created, or null when none was. */
	public BackupSetId getBackupSet() {
		return created;
	}
}
