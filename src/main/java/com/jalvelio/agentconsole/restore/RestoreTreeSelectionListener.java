/*
 * Loads the tree node that was picked into the restore panel's file table and, when the panel
 * refuses the change, puts the previous selection back. The split pane divider is kept where it
 * was however the update ends.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.util.MouseSelectionAdapter;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A TreeSelectionListener to control the contents of the table
 * when a folder is selected. Selects the children of a folder and
 * displays them in the table.
 */
class RestoreTreeSelectionListener implements TreeSelectionListener 
{
	private final RestorePanel restorePanel;
	private final JSplitPane split;
	private final MouseSelectionAdapter msadapter;
	/**
	 * True only while the old path is being restored, so any selection event raised during that
	 * revert is ignored.
	 */
	private boolean rejectNextPathChange;

	public RestoreTreeSelectionListener(RestorePanel restorePanel, JSplitPane split, MouseSelectionAdapter msadapter)
	{
		this.restorePanel = restorePanel;
		this.split = split;
		this.msadapter = msadapter;
	}

	public void valueChanged(TreeSelectionEvent tse) 
	{
		if(rejectNextPathChange)
			return;

		// The divider position is saved before the table update and set back in the finally block,
		// even if the update throws.
		final int location = split.getDividerLocation();
		try
		{
			final TreePath tpath = tse.getPath();
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode)tpath.getLastPathComponent();
			msadapter.resetSelectedRows();
			if(!restorePanel.updateFileTable(node))
			{
				try 
				{
					// The flag is cleared in finally, so a failing selectPath cannot leave later
					// selection changes ignored.
					rejectNextPathChange = true;
					restorePanel.selectPath(tse.getOldLeadSelectionPath());
				}
				finally
				{
					rejectNextPathChange = false;
				}
			}
		} 
		finally
		{
			split.setDividerLocation(location);
		}
	}
}
