/*
 * Keeps three toolbar actions (backup now, backup and size calculation) and the main window's mode
 * in step with the selected tab. Index 0 enables them and switches the window to backup mode.
 * Indexes 1 and 2 disable them and switch to restore or log mode. The selection is saved after
 * every change.
 */
package com.jalvelio.agentconsole.main;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabChangeListener implements ChangeListener
{
	private final MainWindow mainWindow;
	private final JTabbedPane tabbedPane;
	private final AbstractAction backupNowAction;
	private final AbstractAction backupAction;
	private final AbstractAction calcAction;

	public TabChangeListener(MainWindow mainWindow, JTabbedPane tabbedPane, AbstractAction backupNowAction, AbstractAction backupAction, AbstractAction calcAction)
	{
		this.mainWindow = mainWindow;
		this.tabbedPane = tabbedPane;
		this.backupNowAction = backupNowAction;
		this.backupAction = backupAction;
		this.calcAction = calcAction;
	}

	public void stateChanged(ChangeEvent ce)
	{
		int idx = tabbedPane.getSelectedIndex();

		// Any other index, including -1 when no tab is selected, leaves the actions unchanged but
		// still reaches saveSelection.
		switch (idx)
		{
		case 0:
			// Backup tab
			backupNowAction.setEnabled(true);
			backupAction.setEnabled(true);
			calcAction.setEnabled(true);
			mainWindow.changeForBackup();
			break;
		case 1:
			// Restore tab
			backupNowAction.setEnabled(false);
			backupAction.setEnabled(false);
			calcAction.setEnabled(false);
			mainWindow.changeForRestore();
			break;
		case 2:
			// Log tab
			backupNowAction.setEnabled(false);
			backupAction.setEnabled(false);
			calcAction.setEnabled(false);
			mainWindow.changeForLog();
			break;
		}

		mainWindow.saveSelection();
	}
}
