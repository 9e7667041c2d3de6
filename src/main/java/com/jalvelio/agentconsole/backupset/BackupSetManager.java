package com.jalvelio.agentconsole.backupset;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.logviewing.LogPanel;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.main.tasks.UpdateRestorePanelTask;
import com.jalvelio.agentconsole.restore.RestorePanel;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.SafeLabel;

import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class intercepts backup set manager requests
 * to let GUI components know.
 * 
 */
public class BackupSetManager extends BackupSetManagerClientImpl
{
	private final JFrame parent;
	private final MainWindow mainWindow;
	private final LogPanel logPanel;
	private final BackupSelectionPanel backupPanel;
	private BackupSetSelectionPanel backupSetPanel;
	private RestorePanel restorePanel;
	private final SafeLabel status;

	/**
	 * Constructor.
	 * @param parent 
	 * @param mainWindow
	 * @param logPanel
	 * @param backupPanel
	 * @param status
	 * @param service
	 * @throws Exception 
	 */
	public BackupSetManager( JFrame parent, MainWindow mainWindow,
		LogPanel logPanel, BackupSelectionPanel backupPanel, SafeLabel status, SelectionTreeI service )
	throws Exception
	{
		super( service );

		this.parent = parent;
		this.mainWindow = mainWindow;
		this.logPanel = logPanel;
		this.backupPanel = backupPanel;
		this.status = status;
	}

	/**
	 * Set reference to backup set panel.
	 * @param backupSetPanel
	 */
	public void setBackupSetPanel( BackupSetSelectionPanel backupSetPanel )
	{ this.backupSetPanel = backupSetPanel; }

	/**
	 * Set reference to restore panel.
	 * @param restorePanel
	 */
	public void setRestorePanel( RestorePanel restorePanel )
	{ this.restorePanel = restorePanel; }
	
	/**
	 * Overriden for tree refresh.
	 */
	public BackupSetId createBackupSet( String name, UUID guid, Schedule schedule )
	throws Exception
	{
		// The change is made before the GUI is touched, so if it throws the panels stay as they
		// were.
		BackupSetId result = super.createBackupSet( name, guid, schedule );

		// notify selection panel
		this.backupPanel.resetPlugins();
		this.backupPanel.refresh( DetailTableRefreshAction.CompleteRefresh );
		// The backup set panel is injected later through its setter and may still be null.
		if ( this.backupSetPanel != null )
			this.backupSetPanel.refresh();

		this.mainWindow.updatePluginMenuItemsEnabledState();

		return result;
	}

	/**
	 * Overriden for tree refresh.
	 */
	public void deleteBackupSet( BackupSetId backupSet )
	throws Exception
	{
		super.deleteBackupSet( backupSet );

		// notify selection panel
		this.backupPanel.resetPlugins();
		this.backupPanel.refresh( DetailTableRefreshAction.CompleteRefresh );
		if ( this.backupSetPanel != null )
			this.backupSetPanel.refresh();

		this.mainWindow.updatePluginMenuItemsEnabledState();
	}

	/**
	 * Overriden to refresh backup set panel.
	 */
	public void renameBackupSet( BackupSetId backupSet, String newName )
	throws Exception
	{
		super.renameBackupSet( backupSet, newName );

		// notify backup set panel
		if ( this.backupSetPanel != null )
			this.backupSetPanel.refresh();

		this.mainWindow.updatePluginMenuItemsEnabledState();
	}

	/**
	 * Overriden to change the active backup set and notify the GUI components.
	 */
	public void setActiveBackupSet( final BackupSetId backupSet )
	throws Exception
	{
		// The current ID is read before the base call changes it.
		BackupSetId activeBackupSetID = getActiveBackupSetID();

		// The identity test covers null to null and equals covers equal distinct IDs; in both
		// cases nothing changes and no GUI work is posted.
		if ( backupSet == activeBackupSetID )
			return;
		if ( backupSet != null && backupSet.equals( activeBackupSetID ) )
			return;

		super.setActiveBackupSet( backupSet );

		// GUI updates are posted to the Swing thread because this method can be called from any
		// thread.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// The selection panel is blocked before its plug-ins are reset; rebuild runs last.
				BackupSetManager.this.backupPanel.setBusyBlocked( true );

				// notify selection panel
				BackupSetManager.this.backupPanel.resetPlugins();

				// notify restore panel
				SwingUtilities.invokeLater( new UpdateRestorePanelTask(
					BackupSetManager.this.parent,
					BackupSetManager.this.restorePanel, BackupSetManager.this.status ) );

				// notify log panel
				BackupSetManager.this.logPanel.setActiveBackupSet( backupSet );

				// notify backup set panel
				try
				{
					// Refresh failures are swallowed so the menu update and the rebuild still run.
					if ( BackupSetManager.this.backupSetPanel != null )
						BackupSetManager.this.backupSetPanel.refresh();
				}
				catch ( Exception e ) { /* ignore */ }

				// update menu items
				BackupSetManager.this.mainWindow.updatePluginMenuItemsEnabledState();
					
				BackupSetManager.this.backupPanel.rebuild();
			}
		} );
	}
}
