package com.jalvelio.agentconsole.main.tasks;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

/**
 * Shows the advert banner of an unregistered account in the main window.
 */
public class AddBannerTask implements Runnable
{
	private final MainWindow mainWindow;

	public AddBannerTask(MainWindow mainWindow)
	{
		this.mainWindow = mainWindow;
	}

	public void run()
	{
		mainWindow.setBannerClosed(false);
		mainWindow.addBanner(BackupCoreFactory.getDisplayAdvertUrl());
	}
}
