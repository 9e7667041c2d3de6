package com.jalvelio.agentframework.gui;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ButtonPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** Asks for the name of a backup set: not blank and not one of the names in use. */
public class BackupSetNameDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private final List<String> usedNames;
	private final JTextField nameField = new JTextField(25);
	private String accepted;

	/** @param titleKey the message key of the dialog's title */
	public BackupSetNameDlg(Window owner, List<String> usedNames, String titleKey) {
		super(owner, Shortcuts.$S(titleKey), ModalityType.APPLICATION_MODAL);
		this.usedNames = usedNames;
		JPanel content = new JPanel(new MigLayout("ins 10", "[][grow, fill]"));
		content.add(new JLabel(Shortcuts.$S("B_S_M_P_BackupSet")));
		content.add(nameField, "wrap");
		ButtonPanel buttons = ButtonPanel.createOkCancelPanel(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK_ACTION".equals(e.getActionCommand())) {
					submit();
				} else {
					setVisible(false);
				}
			}
		});
		content.add(buttons, "span, growx");
		setContentPane(content);
		getRootPane().setDefaultButton(buttons.getButtonByAction("OK_ACTION"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	private void submit() {
		String name = nameField.getText().trim();
		String error = null;
		if (name.isEmpty()) {
			error = Shortcuts.$S("B_S_Invalid_backup_set_name");
		} else {
			for (String used : usedNames) {
				if (used.equalsIgnoreCase(name)) {
					error = Shortcuts.$S("B_S_Duplicate_backup_set_name", name);
				}
			}
		}
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
		} else if (accept(name)) {
			accepted = name;
			setVisible(false);
		}
	}

	/** The names of the manager's backup sets but the given one. */
	static List<String> namesOf(BackupSetManagerI manager, BackupSetId except) {
		List<String> result = new ArrayList<String>();
		for (BackupSetId id : manager.listBackupSets().list()) {
			if (!id.equals(except)) {
				result.add(id.getName());
			}
		}
		return result;
	}

	/** Takes the valid name given; false keeps the dialog open. */
	protected boolean accept(String name) {
		return true;
	}

	/**
	 * Shows the dialog until the user gives a valid name or cancels.
	 *
	 * @param initial the name shown first, or null
	 * @return the name given, or null when cancelled
	 */
	public String editName(String initial) {
		accepted = null;
		nameField.setText(initial == null ? "" : initial);
		nameField.selectAll();
		super.setVisible(true);
		return accepted;
	}
}
