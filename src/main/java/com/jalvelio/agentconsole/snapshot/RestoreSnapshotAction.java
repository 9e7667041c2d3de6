/*
 * Opens a new snapshot recovery dialog on each click, passing the frame and main window.
 */
package com.jalvelio.agentconsole.snapshot;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Action to open the snapshot recovery dialog from the main window.
 * 
 */
public class RestoreSnapshotAction implements ActionListener {
    private final JFrame parent;
    private final MainWindow mainPanel;

    public RestoreSnapshotAction(final JFrame parent, final MainWindow mainPanel) {
        this.parent = parent;
        this.mainPanel = mainPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final JDialog dialog = new SnapshotRecoveryDialog(this.parent, this.mainPanel);
        dialog.setVisible(true);
    }
}
