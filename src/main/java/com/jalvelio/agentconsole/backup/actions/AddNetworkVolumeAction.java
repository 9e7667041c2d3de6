/*
 * Swing action that, when fired, asks the BackupSelectionPanel it was built with to add a network
 * volume. The event itself is ignored.
 */
package com.jalvelio.agentconsole.backup.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * AddNetworkVolumeAction adds a "network volume" to the backup selection tree.
 */
public class AddNetworkVolumeAction extends AbstractAction
{
    private final BackupSelectionPanel backupSelectionPanel;

    public AddNetworkVolumeAction( BackupSelectionPanel backupSelectionPanel)
    {
        super( Shortcuts.$S("J_F_S_P_Add_Network_Volume"));
        this.backupSelectionPanel = backupSelectionPanel;
    }

    @Override
    public void actionPerformed( ActionEvent e)
    {
        // Delegates fully; nothing about the current selection is checked here.
        backupSelectionPanel.addNetworkVolume();
    }
}
