/*
 * Shows a list of backup set ids by their names and lets that list be replaced while keeping the
 * user's choice where possible.
 */
package com.jalvelio.agentframework.gui.backupset;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/** Chooses one of the backup sets, shown by name. */
public class JBackupSetComboBox extends JComboBox<BackupSetId> {

	private static final long serialVersionUID = 1L;

	public JBackupSetComboBox(BackupSetId[] backupSets) {
		super(new DefaultComboBoxModel<BackupSetId>(backupSets));
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Only the displayed text changes and the model still holds the ids. Any other
				// value, such as null for no selection, is shown as it is.
				Object shown = value instanceof BackupSetId ? ((BackupSetId) value).getName() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
	}

	/** Shows the backup sets instead of those shown, keeping the selected one when it is still there. */
	public void setBackupSets(BackupSetId[] backupSets) {
		Object selected = getSelectedItem();
		// A new model built from a non-empty array selects its first element. That element stays
		// chosen when the old choice is gone, because a non-editable combo box ignores
		// setSelectedItem for items not in its list.
		setModel(new DefaultComboBoxModel<BackupSetId>(backupSets));
		if (selected != null) {
			setSelectedItem(selected);
		}
	}

	public void setBackupSets(Iterable<BackupSetId> backupSets) {
		List<BackupSetId> list = new ArrayList<BackupSetId>();
		for (BackupSetId id : backupSets) {
			list.add(id);
		}
		setBackupSets(list.toArray(new BackupSetId[list.size()]));
	}

	public BackupSetId getSelectedBackupSet() {
		// Null when the list is empty.
		return (BackupSetId) getSelectedItem();
	}
}
