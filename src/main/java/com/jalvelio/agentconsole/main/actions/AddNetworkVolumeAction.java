/*
 * Listener that forwards every event to the backup panel's addNetworkVolume; it needs a non-null
 * panel.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AddNetworkVolumeAction implements ActionListener {

    private final BackupSelectionPanel backupPanel;

    public AddNetworkVolumeAction(BackupSelectionPanel backupPanel) {
        this.backupPanel = backupPanel;
    }

    public void actionPerformed(ActionEvent e) {
        backupPanel.addNetworkVolume();
    }

}
