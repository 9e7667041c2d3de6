/*
 * Swing action that, when fired, reads the tree's current selection path and asks the
 * BackupSelectionPanel to remove the network volume at that path.
 */
package com.jalvelio.agentconsole.backup.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * RemoveNetworkVolumeAction removes the selected "network volume" from the backup selection tree.
 */
public class RemoveNetworkVolumeAction extends AbstractAction
{
    private final BackupSelectionPanel backupSelectionPanel;
    private final JTree tree;

    public RemoveNetworkVolumeAction( BackupSelectionPanel backupSelectionPanel, JTree tree)
    {
        super( Shortcuts.$S("J_F_S_P_Remove_Network_Volume"));
        this.backupSelectionPanel = backupSelectionPanel;
        this.tree = tree;
    }

    @Override
    public void actionPerformed( ActionEvent e)
    {
        // getSelectionPath returns null when nothing is selected, and that null is passed straight
        // on, so removeNetworkVolume must handle an empty selection.
        TreePath path = tree.getSelectionPath();
        backupSelectionPanel.removeNetworkVolume( path);      
    }
}
