/*
 * Opens the snapshot backup settings dialog on each click, passing the current user settings and
 * the backup-now action so the dialog can start a backup.
 */
package com.jalvelio.agentconsole.snapshot;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Action to initiate a snapshot backup from the main window.
 * 
 */
public class BackupSnapshotAction implements ActionListener {
    private final JFrame parent;
    private final Action backupNowAction;

    public BackupSnapshotAction(final JFrame parent, final Action backupNowAction) {
        this.parent = parent;
        this.backupNowAction = backupNowAction;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        // A new dialog is built per click, so it always reloads the stored settings.
        final SnapshotBackupDialog dialog = new SnapshotBackupDialog(this.parent, settings, this.backupNowAction);
        dialog.setVisible(true);
    }
}
