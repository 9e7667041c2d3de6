/*
 * Lets the user turn system state backups on or off and choose the folder they go to. Both are
 * kept in the framework's user settings under "systemstate.plugin.enable.backups" and
 * "systemstate.plugin.target.dir". The form starts from the stored values, and the checkbox
 * enables or disables the folder controls. OK runs validateSettings, which may create the folder,
 * and then saveSettings, which moves the backup-set selection from the old folder to the new one
 * over RPC and persists the settings. Browse fills the text field from a directory chooser; any
 * other command closes the dialog.
 */
package com.jalvelio.backup5.plugin.ntbackup.gui;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GlobalEscapeListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SystemStateDialog extends JDialog implements ActionListener {
    /**
     * Used to centre the dialog when it opens and to repaint the owner after a save.
     */
    private Component owner;
    private JCheckBox enableChk;
    private JPanel mainPanel;
    private JLabel pluginDescLbl;
    private JLabel targetDirLbl;
    private JTextField targetDirTxt;
    private JButton targetDirBtn;
    private ButtonPanel buttonPanel;
    private UserSettings settings;
    /**
     * Becomes true only once OK has passed validation and saveSettings has run, even if persisting
     * then failed.
     */
    private boolean modified = false;

    /**
     * Creates a new SystemStateDialog object.
     */
    public SystemStateDialog(JFrame owner) {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden.
        super(owner, "System State Backup", true);
        this.owner = owner;
        init();
    }

    public SystemStateDialog(Dialog owner) {
        super(owner, "System State Backup", true);
        this.owner = owner;
        init();
    }

    public void init() {
        // Settings must be loaded before initComponent, which reads them to fill the checkbox and
        // text field.
        this.settings = Manager.getInstance().getCoreFactory().getUserSettings();
        new GlobalEscapeListener(this, true);
        initComponent();
        // pack runs before setLocationRelativeTo so the final size is known when the dialog is
        // centred on its owner.
        pack();
        setLocationRelativeTo(owner);
        setResizable(false);
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("OK_ACTION")) {
            // A failed validation returns here and keeps the dialog open so the user can correct
            // the folder.
            if (!validateSettings()) {
                return;
            }
            saveSettings();
            this.modified = true;
        } else if (command.equals("BROWSE")) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            String targetDirStr = targetDirTxt.getText();
            // When the typed path exists, the chooser opens in its parent so that folder shows in
            // the listing. For example, an existing C:\Backups\State starts the chooser in
            // C:\Backups.
            if (targetDirStr != null && !targetDirStr.trim().equals("")) {
                File file = new File(targetDirStr);
                if (file.exists()) {
                    chooser.setCurrentDirectory(file.getParentFile());
                }
            }
            int choice = chooser.showOpenDialog(this);
            if (choice == JFileChooser.APPROVE_OPTION) {
                targetDirTxt.setText(chooser.getSelectedFile().getAbsolutePath());
            }
            return;
        }
        // Reached after a successful OK and for every command except BROWSE; in the non-OK case
        // the dialog closes without saving.
        setVisible(false);
        dispose();
    }

    /**
     * Get the value of user's modification.
     * 
     * @return True if the user made changes and the OK button was pressed, false otherwise.
     */
    public boolean isModified() {
        return this.modified;
    }

    private void initComponent() {

        Container content = getContentPane();
        content.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        enableChk =
            new JCheckBox(Shortcuts.$S("S_S_P_Enable_system_state_backups", new Object[0]));
        enableChk.setSelected(settings.getBoolean("systemstate.plugin.enable.backups", false));
        topPanel.add(enableChk);
        content.add(topPanel, BorderLayout.NORTH);

        // One constraints object is reused, so each value carries over to later cells until it is
        // reset. For example, the 5-pixel insets apply to every cell.
        GridBagConstraints c = new GridBagConstraints();
        mainPanel = new JPanel(new GridBagLayout());

        pluginDescLbl = new JLabel(Shortcuts.$S("S_S_P_Desc", new Object[0]));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        mainPanel.add(pluginDescLbl, c);

        targetDirLbl = new JLabel(Shortcuts.$S("S_S_P_Backup_to", new Object[0]));
        c.gridwidth = 1;
        c.weightx = 0;
        // weighty 1 gives this second row the spare height, and the NORTH anchors keep its
        // components at the top.
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        mainPanel.add(targetDirLbl, c);
        targetDirTxt = new JTextField(20);
        targetDirTxt.setText(settings.getString("systemstate.plugin.target.dir", ""));
        // RELATIVE makes the text field the next-to-last cell, leaving the last cell of the row
        // for the Browse button.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(targetDirTxt, c);
        targetDirBtn = new JButton(Shortcuts.$S("S_S_P_Browse", new Object[0]));
        targetDirBtn.setActionCommand("BROWSE");
        targetDirBtn.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 0;
        // Fill is reset so the button keeps its preferred size instead of stretching like the text
        // field.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHEAST;
        mainPanel.add(targetDirBtn, c);

        mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
            .createEmptyBorder(5, 5, 5, 5), BorderFactory.createTitledBorder(" System State Backup ")));
        content.add(mainPanel, BorderLayout.CENTER);

        buttonPanel = ButtonPanel.createOkCancelPanel(this);
        content.add(buttonPanel, BorderLayout.SOUTH);

        enableChk.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                enableComponents(enableChk.isSelected());
            }
        });
        // Applies the initial enabled state; the listener was added after the checkbox was set, so
        // it has not fired yet.
        enableComponents(enableChk.isSelected());
    }

    /**
     * Returns true at once when backups are disabled. Each problem is raised as an exception
     * inside the try and ends in one error dialog and a false result.
     */
    boolean validateSettings() {
        if (!enableChk.isSelected())
            return true;
        try {
            String targetDirStr = targetDirTxt.getText().trim();
            if (targetDirStr.equals("")) {
                targetDirTxt.requestFocus();
                throw new Exception(
                    "Please specify a target location for the system state backup");
            }

            File test = new File(targetDirStr);
            if (test.exists()) {
                return true;
            }
            // For a missing path the user is asked before anything is created. No, or closing the
            // prompt, returns false and keeps the dialog open.
            int createNow =
                JOptionPane.showOptionDialog(this, targetDirStr
                    + " does not exist. Create it now?", Shortcuts.$S("Warning",
                    new Object[0]), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, null, null);
            if (createNow == JOptionPane.YES_OPTION) {
                // mkdirs also creates missing parent folders; a false result becomes the error
                // dialog below.
                boolean success = test.mkdirs();
                if (!success)
                    throw new Exception("Unable to create target directory.");
                return true;
            }
            return false;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), Shortcuts.$S("Error",
                new Object[0]), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    void saveSettings() {

        if (enableChk.isSelected()) {
            // Must run before the setString below, because it reads the previously stored folder;
            // after that write it would deselect the new folder instead.
            deselectOldTargetFolder();
            selectNewTargetFolder();

            settings.setBoolean("systemstate.plugin.enable.backups", true);
            settings.setString("systemstate.plugin.target.dir", targetDirTxt.getText().trim());
        } else {
            settings.setBoolean("systemstate.plugin.enable.backups", false);
            // Turning backups off deselects the stored folder but keeps its path in settings, so
            // the field is prefilled when backups are enabled again.
            deselectOldTargetFolder();
        }
        try {
            // The in-memory settings have already changed here. If persisting throws IOException,
            // the user sees an error but the dialog still closes.
            Manager.getInstance().getCoreFactory().saveUserSettings();
            owner.repaint();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Unable to save your settings for "
                + "this plugin: " + e.getMessage(), Shortcuts.$S("Error", new Object[0]),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void enableComponents(boolean selected) {
        pluginDescLbl.setEnabled(selected);
        targetDirLbl.setEnabled(selected);
        targetDirTxt.setEnabled(selected);
        targetDirBtn.setEnabled(selected);
    }

    /**
     * RPC failures are shown to the user and swallowed, so saveSettings goes on writing settings
     * even when the selection tree was not updated.
     */
    private void deselectOldTargetFolder() {

        try {
            MainRpcServices rpcInt =
                Manager.getInstance().getCoreFactory().getRpcServices();

            rpcInt.deselectDefaultBackupSetNode(settings
                .getString("systemstate.plugin.target.dir"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                Shortcuts.$S("Error getting system state backup folder in the selection tree",
                    new Object[0])
                    + ":" + e.getMessage(), Shortcuts.$S("Error", new Object[0]),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void selectNewTargetFolder() {

        try {
            MainRpcServices rpcInt =
                Manager.getInstance().getCoreFactory().getRpcServices();
            rpcInt.selectDefaultBackupSetNode(targetDirTxt.getText().trim());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                Shortcuts.$S("Error setting system state backup folder in the selection tree",
                    new Object[0])
                    + ":" + e.getMessage(), Shortcuts.$S("Error", new Object[0]),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
