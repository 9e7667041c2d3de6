package com.jalvelio.agentservice.collector.bsxml.v3;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import org.apache.log4j.Logger;

/**
 * Version 3 backup sets could select "My Computer" as a whole. Later versions select volumes: this hands the
 * selection of a computer node of the default backup set down to those of its volumes that have none of their own.
 */
public class V3MyComputerHandler
{
	private static final Logger log = Logger.getLogger(V3MyComputerHandler.class);
	private static final V3MyComputerHandler INSTANCE = new V3MyComputerHandler();

	private V3MyComputerHandler()
	{
	}

	public static V3MyComputerHandler getInstance()
	{
		return INSTANCE;
	}

	public void applySelectionToVolumes() throws Exception
	{
		SelectionNode root = Manager.getInstance().getBackupSetManager()
				.getBackupSetI(BackupSetIdUtils.getDefaultInstance()).getRootNode();
		for (SelectionNode computer : root.getChildren())
		{
			Selection selection = computer.getSelection();
			if (!(computer instanceof ComputerNode) || selection == null)
			{
				continue;
			}
			for (SelectionNode volume : computer.getChildren())
			{
				if (volume instanceof FileSystemNode && volume.getSelection() == null)
				{
					log.info("Applying the computer selection to volume " + volume.getName());
					volume.setSelection(selection);
				}
			}
			computer.setSelection(null);
		}
	}
}
