package com.jalvelio.agentconsole.main.tasks;

import com.jalvelio.agentconsole.main.MainWindow;

/**
 * Takes the advert banner out of the main window (the account is registered).
 */
public class RemoveBannerTask implements Runnable
{
	private final MainWindow mainWindow;

	public RemoveBannerTask(MainWindow mainWindow)
	{
		this.mainWindow = mainWindow;
	}

	public void run()
	{
		mainWindow.removeBanner();
	}
}
