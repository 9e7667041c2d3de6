package com.jalvelio.agentconsole.filters;

import java.io.File;

import javax.swing.DefaultListModel;

/**
 * Adds the paths of the chosen files to the list of mandatory files, skipping those already listed.
 */
public class MandatoryFilesListLoader implements Runnable
{
	private final File[] files;
	private final DefaultListModel listModel;

	public MandatoryFilesListLoader(File[] files, DefaultListModel listModel)
	{
		this.files = files;
		this.listModel = listModel;
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		if (files == null)
			return;
		for (File file : files)
		{
			String path = file.getAbsolutePath();
			if (!listModel.contains(path))
				listModel.addElement(path);
		}
	}
}
