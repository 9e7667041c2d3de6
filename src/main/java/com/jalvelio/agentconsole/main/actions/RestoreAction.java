/*
 * Switches the tab pane to index 1 and runs a restore through the restore panel. It then has the
 * main window refresh its backup panel and backup sets.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.restore.RestorePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;

public class RestoreAction extends AbstractAction
{
    private final MainWindow mainWindow;
    private final JTabbedPane tabbedPane;
    private final RestorePanel restorePanel;

    public RestoreAction(final MainWindow mainWindow, final JTabbedPane tabbedPane, final RestorePanel restorePanel)
    {
        this.mainWindow = mainWindow;
        this.tabbedPane = tabbedPane;
        this.restorePanel = restorePanel;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        if (tabbedPane.getSelectedIndex() != 1)
            tabbedPane.setSelectedIndex(1);

        // Checked again after the switch, so the restore and the refresh run only while tab 1 is
        // actually selected.
        if (tabbedPane.getSelectedIndex() == 1)
        {
            restorePanel.performRestore();
            // Runs after the restore call returns, so the backup views are reloaded once it has
            // finished.
            mainWindow.refreshBackupPanelAndSets();
        }
    }
}
