/*
 * Shows a modal form where the user turns the system state backup on or off, picks speed or
 * disk-usage optimisation, and chooses a target drive from the roots that the OS utilities accept
 * as backup drives. The controls start from a Settings object. Pressing OK writes all three
 * choices back, saves them and, when the backup is enabled, creates the dump folder on the chosen
 * volume. When wbadmin is not found, the checkbox, the drive list and its label are disabled and a
 * red notice is shown. Callers read isCancelled and isModified after setVisible returns.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OsUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SettingsDialog extends JDialog{
	/**
	 * Stays true unless OK is pressed, so closing the window any other way counts as cancelling.
	 */
	private boolean cancelled = true;
	/**
	 * Set by any click on the enabled checkbox, even one that is undone later; isModified also
	 * requires that the dialog was not cancelled.
	 */
	private boolean modified = false;
	private JRadioButton optimizeDiskUsageRB;
	private JRadioButton optimizeSpeedRB;
	private JCheckBox enabledCheckBox;
	private JLabel dumpTargetLabel;
	private JComboBox driveLetterCombo;
	public SettingsDialog(JFrame owner, final Settings settings) {
		super(owner, "Backup Settings", true);
		init(settings);
		this.setLocationRelativeTo(owner);
	}

	public SettingsDialog(Dialog owner, final Settings settings) {
		super(owner, "Backup Settings", true);
		init(settings);
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Builds the whole form. Both constructors call it before positioning the dialog, and pack at
	 * the end sizes the dialog to the controls added here.
	 */
	public void init(final Settings settings){
		final WbadminInvoker wbadminInvoker = new WbadminInvoker();
		// Checked once, when the form is built; further down, the result decides whether the
		// enable controls can be used.
		boolean wbgInstalled = wbadminInvoker.wbadminInstalled();
		final JPanel component = new JPanel(new MigLayout("", "", ""));
		enabledCheckBox = new JCheckBox("<html>"+Shortcuts.$S("WSB_ENABLED")+"</html>");
		enabledCheckBox.getModel().setSelected(settings.isEnabled());
		component.add(enabledCheckBox, "split,wrap");
		enabledCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enabledCheckBoxChanged();
			}
		});

		ButtonGroup buttonGroup = new ButtonGroup();
		optimizeDiskUsageRB = new JRadioButton(Shortcuts.$S("WSB_OPTIMISE_DISK_USAGE"));
		// The radio buttons start from the initial checkbox state; enabledCheckBoxChanged keeps
		// them in step afterwards.
		optimizeDiskUsageRB.setEnabled(enabledCheckBox.isSelected());
		buttonGroup.add(optimizeDiskUsageRB);
		component.add(optimizeDiskUsageRB, "gapleft 10px, wrap"); //offset to 10px

		optimizeSpeedRB = new JRadioButton(Shortcuts.$S("WSB_OPTIMISE_SPEED"));
		optimizeSpeedRB.setEnabled(enabledCheckBox.isSelected());
		buttonGroup.add(optimizeSpeedRB);
		component.add(optimizeSpeedRB, "gapleft 10px, wrap");

		// The two buttons share a group and mirror one stored boolean, so exactly one of them ends
		// up selected.
		optimizeDiskUsageRB.setSelected(settings.isOptimizeDiskUsage());
		optimizeSpeedRB.setSelected(!settings.isOptimizeDiskUsage());

		dumpTargetLabel = new JLabel(Shortcuts.$S("WSB_DUMP_TARGET")+": ");
		component.add(dumpTargetLabel, "gapleft 15px");
		final OsUtils osUtils = Manager.getInstance().getCoreFactory().getOSUtils();
		// Only filesystem roots whose absolute path the OS utilities report as a backup drive are
		// offered.
		Object [] items = Itq.from(File.listRoots())
				.where(new Transform<File, Boolean>() {
					@Override
					public Boolean transform(File input) {
						return osUtils.isBackupDrive(input.getAbsolutePath());
					}
				}).toList().toArray();
		driveLetterCombo = new JComboBox(items);
		// The stored volume string is wrapped in a File so that it is of the same type as the File
		// roots in the list.
		driveLetterCombo.getModel().setSelectedItem(new File(settings.getTargetVolume()));
		component.add(driveLetterCombo, "split, wrap");
		JLabel err = new JLabel(Shortcuts.$S("WSB_NOT_INSTALLED"));
		err.setForeground(Color.RED);
		component.add(err, "split, span, wrap");
		// The notice is always added to the layout but is shown only when wbadmin is missing.
		err.setVisible(!wbgInstalled);
		if (wbgInstalled){
			enabledCheckBox.getModel().setSelected(settings.isEnabled());
			driveLetterCombo.setEnabled(settings.isEnabled());
			dumpTargetLabel.setEnabled(settings.isEnabled());
		} else {
			// Without wbadmin the backup is forced off in the form, so pressing OK stores it as
			// disabled whatever was saved before.
			enabledCheckBox.getModel().setSelected(false);
			enabledCheckBox.setEnabled(false);
			driveLetterCombo.setEnabled(false);
			dumpTargetLabel.setEnabled(false);
		}
		//Add the buttons panel
		component.add(ButtonPanel.createOkCancelPanel(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK_ACTION".equals(e.getActionCommand())) {
					final boolean isEnabled = enabledCheckBox.getModel().isSelected();
					// Keeps the first two characters of the selected root's text, e.g. a root
					// shown as C:\ gives C:, which is the two-character form that setTargetVolume
					// accepts.
					String vol = driveLetterCombo.getModel().getSelectedItem().toString().substring(0, 2);
					settings.setEnabled(isEnabled);
					settings.setTargetVolume(vol);
					settings.setOptimizeDiskUsage(optimizeDiskUsageRB.isSelected());
					// All three values are set before a single save, so they are persisted
					// together.
					settings.saveSettings();
					if (isEnabled) {
						try {
							// A failure here only shows an error box; the settings are already
							// saved and the dialog still closes as accepted.
							wbadminInvoker.createDumpFolder(vol);
						} catch (Exception e2) {
							JOptionPane.showMessageDialog(SettingsDialog.this, Shortcuts.$S("WSB_ERROR_1")+": \n" + e2.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
					cancelled = false;
				} else //Cancel
					cancelled = true;
				// Hiding the modal dialog releases the caller that is blocked in setVisible(true).
				setVisible(false);
			}
		}), "split, span, growx");
		getContentPane().add(component);
		pack();
		setResizable(false);
	}

	/**
	 * Records that the user changed something and enables or disables every dependent control to
	 * match the checkbox.
	 */
	private void enabledCheckBoxChanged(){
		modified = true;
		optimizeDiskUsageRB.setEnabled(enabledCheckBox.isSelected());
		optimizeSpeedRB.setEnabled(enabledCheckBox.isSelected());
		driveLetterCombo.setEnabled(enabledCheckBox.isSelected());
		dumpTargetLabel.setEnabled(enabledCheckBox.isSelected());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isModified(){
		// Reports a change only when the dialog was closed with OK after the checkbox was toggled;
		// changing only the drive or the optimisation choice does not count.
		return modified && !cancelled;
	}
}
