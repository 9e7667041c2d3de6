/*
 * Swing action that starts a search for files in backups by passing the request to the restore
 * panel. Its name is the value Shortcuts.$S returns for the key given to the superclass.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.restore.RestorePanel;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;

public class FindFilesInBackupsAction extends AbstractAction
{
    private final MainWindow mainWindow;
    private final JTabbedPane tabbedPane;
    private final RestorePanel restorePanel;

    public FindFilesInBackupsAction(final MainWindow mainWindow, final JTabbedPane tabbedPane, final RestorePanel restorePanel)
    {
        super(Shortcuts.$S("B_5_Find_files_in_backups"));
        this.mainWindow = mainWindow;
        this.tabbedPane = tabbedPane;
        this.restorePanel = restorePanel;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        // The search is left wholly to the restore panel. This action keeps no state of its own
        // between events and returns once the panel's method does.
        restorePanel.searchAction();
    }
}
