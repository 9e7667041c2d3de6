/*
 * Shows the inherited name dialog filled with the set's current name, and renames the set when the
 * accepted name differs.
 */
package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.BackupSetManagerI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/** Asks for a new name of a backup set and renames it. */
public class RenameBackupSetDialog extends BackupSetNameDlg {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RenameBackupSetDialog.class);

	private final BackupSetManagerI manager;
	private final BackupSetId backupSet;

	public RenameBackupSetDialog(JFrame owner, BackupSetManagerI manager, BackupSetId backupSet) {
		// The set's own name is left out of the taken names, so keeping it is not a duplicate.
		super(owner, namesOf(manager, backupSet), "B_S_Rename_backup_set");
		this.manager = manager;
		this.backupSet = backupSet;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			editName(backupSet.getName());
		} else {
			super.setVisible(false);
		}
	}

	@Override
	protected boolean accept(String name) {
		try {
			// The duplicate check ignores case but this comparison does not, so changing only the
			// case, e.g. Docs to docs, still calls renameBackupSet.
			if (!name.equals(backupSet.getName())) {
				manager.renameBackupSet(backupSet, name);
			}
			return true;
		} catch (Exception e) {
			log.error("Could not rename backup set " + backupSet, e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
