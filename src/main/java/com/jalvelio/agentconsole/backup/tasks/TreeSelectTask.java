/*
 * Finishes a tree selection by choosing how the backup selection panel refreshes once the base
 * SelectTask has run. With no inherited node, it does a complete refresh. A request that deselects
 * the tree calls deselectAll with the node. A plug-in node also gets its detail page shown. Any
 * other selection only updates the selection state of the detail table.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.old.BackupTreeNodeDetailI;

import javax.swing.JTree;

/**
 * Task for dealing with asynchronous handling of a select action from the tree.
 */
public class TreeSelectTask extends SelectTask
{
	private final BackupTreeNodeDetailI<Selectable> detail;
	private BackupSelectionPanel backupSelectionPanel;

	public TreeSelectTask( BackupSelectionPanel backupSelectionPanel, JTree tree, SelectRequest<?> request,
			BackupTreeNodeDetailI<Selectable> detail )
	throws Exception
	{
		super( backupSelectionPanel, tree, request );

		this.backupSelectionPanel = backupSelectionPanel;
		this.detail = detail;
	}

	/**
	 * Override of the base method to handle full tree refreshes.
	 */
	public void run()
	{
		// The base selection handling runs first; the branches below read the inherited node and
		// request fields.
		super.run();

		if ( this.node != null )
		{
			if ( this.request.deselectTree() )
			{
				this.backupSelectionPanel.deselectAll( this.node );
				if ( this.node.getNodeType().equals( BackupTreeNodeType.PLUGIN_NODE ) )
					this.backupSelectionPanel.showPluginDetail( this.node );
			}
			else
			{
				// A plug-in node gets its detail page and a refresh with
				// DetailTableRefreshAction.None, instead of the selection-state update of the
				// detail table.
				if ( this.node.getNodeType().equals( BackupTreeNodeType.PLUGIN_NODE ) )
				{
					this.backupSelectionPanel.showPluginDetail( this.node );
					this.backupSelectionPanel.refresh( DetailTableRefreshAction.None );
				}
				else
				{
					this.backupSelectionPanel.refresh( DetailTableRefreshAction.UpdateSelectionState );
				}
			}
		}
		else
			this.backupSelectionPanel.refresh( DetailTableRefreshAction.CompleteRefresh );
	}
}
