/*
 * Lets the user turn snapshot backup on for the next backup, choose verification and a destination
 * folder, and save these choices to user settings. OK saves and closes; Backup Now saves, closes
 * and then fires the passed action; Cancel only closes. If saving fails, the dialog stays open.
 * The backup checkbox enables or disables the other controls, and validation checks the folder
 * only while it is ticked.
 */
package com.jalvelio.agentconsole.snapshot;

import com.jalvelio.agentframework.backup.BackupTypeId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.file.TemplatePath;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.FolderBrowsePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Dialog with settings for snapshot backup.
 * 
 */
class SnapshotBackupDialog extends BaseDialog {
    private static final Logger log = Logger.getLogger(SnapshotBackupDialog.class);
    private final MessageBundle resource;
    /**
     * Used only to fill the controls; save writes through the settings instance returned by the
     * core factory.
     */
    private final UserSettings settings;
    /**
     * Fired after the dialog closes when Backup Now succeeds.
     */
    private final Action backupNowAction;
    private JCheckBox backupCheckBox;
    private JCheckBox verifyCheckBox;
    private FolderBrowsePanel destinationPanel;
    private JButton backupNowButton;

    /**
     * Creates a new instance of SnapshotBackupDialog.
     * 
     * @param owner
     *            The parent frame.
     * @param settings
     *            The user settings.
     * @param backupNowAction The backup now action.
     */
    public SnapshotBackupDialog(final JFrame owner, final UserSettings settings, final Action backupNowAction) {
        super(owner);
        this.settings = settings;
        this.backupNowAction = backupNowAction;
        this.resource = AppLocale.getCurrent().getMainRes();
        initDialog();
        this.pack();
        this.setLocationRelativeTo(owner);
    }

    private void initDialog() {
        // Reloaded first so the controls show the stored values.
        this.settings.refresh();
        this.setTitle(this.resource.getString("SNAPSHOT_D_TITLE_Snapshot_backup"));
        this.backupCheckBox = new JCheckBox(this.resource.getString("SNAPSHOT_D_Next_backup_snapshot"));
        // An unset key reads as false, so the snapshot starts off.
        this.backupCheckBox.setSelected(this.settings.getBoolean(UserSetting.DR_BACKUP.getKey(), false));
        this.backupCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                SnapshotBackupDialog.this.enableComponents(SnapshotBackupDialog.this.backupCheckBox.isSelected());
            }
        });
        this.verifyCheckBox = new JCheckBox(this.resource.getString("SNAPSHOT_D_Verify_snapshot"));
        this.verifyCheckBox.setSelected(this.settings.getBoolean(UserSetting.DR_DISK_BACKUP_VERIFY.getKey(), false));
        this.destinationPanel = new FolderBrowsePanel(this.resource.getString("SNAPSHOT_D_Destination"));        
        // The stored template path is shown in its absolute form.
        this.destinationPanel.setFolderPath(this.settings.get(UserSetting.DR_DISK_BACKUP_PATH.getKey(), TemplatePath.class).getAbsolutePath());
        
        // The browser starts in the system temp folder, whatever the saved path is.
        this.destinationPanel.setCurrentDirectory(new File(System.getProperty("java.io.tmpdir")));

        // buttons
        this.backupNowButton = new JButton(this.resource.getString("Backup_Now"));
        this.backupNowButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                SnapshotBackupDialog.this.onBackupNowExecuted();
            }
        });
        final JButton okButton = new JButton(this.resource.getString("Ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                SnapshotBackupDialog.this.onOkExecuted();
            }
        });
        final JButton cancelButton = new JButton(this.resource.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                SnapshotBackupDialog.this.onCancelExecuted();
            }
        });
        // Must run after backupNowButton exists, because enableComponents touches it; any earlier
        // call would throw a NullPointerException.
        this.enableComponents(this.backupCheckBox.isSelected());

        // layout
        final JPanel content = new JPanel(new MigLayout("fill", "[fill]", "[][]push[]"));
        final JPanel center = new JPanel(new MigLayout("ins 0, fillx", "[fill]"));
        final JPanel bottom = new JPanel(new MigLayout("ins 0", "push[][][]"));
        center.add(this.verifyCheckBox, "wrap");
        center.add(this.destinationPanel, "growx");
        bottom.add(this.backupNowButton, "skip");
        bottom.add(okButton, "");
        bottom.add(cancelButton, "");
        content.add(this.backupCheckBox, "wrap");
        // Indents the options under the checkbox text by a configured inset, 21 by default.
        content.add(center, "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", wrap");
        content.add(bottom, "gaptop 10");
        this.setContentPane(content);
        // Enter triggers OK.
        this.getRootPane().setDefaultButton(okButton);
    }

    /**
     * An unticked snapshot always passes. When ticked, only an empty path fails, so a single space
     * (length 1) is accepted.
     */
    private boolean validatePanel() {
        if (!this.backupCheckBox.isSelected()) {
            return true;
        }
        final String path = this.destinationPanel.getFolderPath();
        if (path.length() != 0) {
            return true;
        }
        JOptionPane.showMessageDialog(this, this.resource.getString("SNAPSHOT_D_ERR_valid_folder_for_the_snapshot_backup"), this.resource.getString("SNAPSHOT_D_ERR_Invalid_folder"),
                JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Any exception becomes an error box, and false keeps the dialog open.
     */
    private boolean saveSettings() {
        try {
            Manager.getInstance().getCoreFactory().saveUserSettings();
            return true;
        } catch (final Exception io) {
            JOptionPane.showMessageDialog(this, this.resource.getString("Could_not_save_settings"), this.resource.getString("IO_Error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Server backup is always cleared and disk backup always set, whatever the checkbox state; the
     * folder path is stored even when the snapshot is off.
     */
    private boolean save() {
        if (!this.validatePanel()) {
            return false;
        }
        final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        settings.setBoolean(UserSetting.DR_BACKUP.getKey(), this.backupCheckBox.isSelected());
        settings.setBoolean(UserSetting.DR_DISK_BACKUP_VERIFY.getKey(), this.verifyCheckBox.isSelected());
        settings.setBoolean(UserSetting.DR_SERVER_BACKUP.getKey(), false);
        settings.setBoolean(UserSetting.DR_DISK_BACKUP.getKey(), true);
        settings.setString(UserSetting.DR_DISK_BACKUP_PATH.getKey(),this.destinationPanel.getFolderPath());
        return this.saveSettings();
    }

    private void close() {
        this.setVisible(false);
        this.dispose();
    }

    private void onBackupNowExecuted() {
        log.debug("Backup now executed.");
        if (this.save()) {
            this.close();
            // Deferred so the action runs after this event finishes and the dialog is gone. The
            // event's source is the Runnable, its id is the manual-backup command id, and its
            // command string is empty.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    final ActionEvent event = new ActionEvent(this, BackupTypeId.MANUAL_BACKUP.getCommandId(), "");
                    SnapshotBackupDialog.this.backupNowAction.actionPerformed(event);
                }
            });
        }
    }

    /**
     * The dialog stays open if validation or saving fails.
     */
    private void onOkExecuted() {
        log.debug("OK executed.");
        if (this.save()) {
            this.close();
        }
    }

    private void onCancelExecuted() {
        log.debug("Close executed.");
        this.close();
    }

    /**
     * Applied on start and on each checkbox change.
     */
    private void enableComponents(final boolean enabled) {
        this.verifyCheckBox.setEnabled(enabled);
        this.destinationPanel.setEnabled(enabled);
        this.backupNowButton.setEnabled(enabled);
    }
}
