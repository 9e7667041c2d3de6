/*
 * Reads the active backup set from the Manager and shows its name, or the default-set label, in
 * the status label. It then points the restore panel at that set, resetting its tree and updating
 * its view. A null status label or panel is skipped, and the parent frame shows a wait cursor
 * throughout.
 */
package com.jalvelio.agentconsole.main.tasks;

import com.jalvelio.agentconsole.restore.RestorePanel;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.SafeLabel;

import java.awt.Cursor;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Shows the backups of the backup set that has just become active in the restore panel, and its name in the
 * status bar.
 */
public class UpdateRestorePanelTask implements Runnable
{
	private static final Logger log = Logger.getLogger(UpdateRestorePanelTask.class);
	private final JFrame parent;
	private final RestorePanel restorePanel;
	private final SafeLabel status;

	public UpdateRestorePanelTask(JFrame parent, RestorePanel restorePanel, SafeLabel status)
	{
		this.parent = parent;
		this.restorePanel = restorePanel;
		this.status = status;
	}

	public void run()
	{
		// The wait cursor is set before the try so that the finally block always puts back the
		// default cursor, even after a logged failure.
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			BackupSetId active = Manager.getInstance().getBackupSetManager().getActiveBackupSetID();
			if (status != null)
				status.setText(active.isDefaultBackupSet() ? Shortcuts.$S("B_S_Default") : active.getName());
			if (restorePanel != null)
			{
				restorePanel.setActiveBackupSet(active);
				restorePanel.resetTree();
				restorePanel.updateView();
			}
		}
		catch (Exception e)
		{
			// Any exception here, such as a null active set id, skips the remaining steps and is
			// only logged.
			log.error("Could not show the backups of the active backup set", e);
		}
		finally
		{
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
