package com.jalvelio.agentconsole.main.tasks;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.util.text.StringUtils;

/**
 * Shows the page of a changed advert URL in the banner of an unregistered account.
 */
public class SetBannerLinkTask implements Runnable
{
	private final MainWindow mainWindow;
	private final String link;

	public SetBannerLinkTask(MainWindow mainWindow, String link)
	{
		this.mainWindow = mainWindow;
		this.link = link;
	}

	public void run()
	{
		if (!mainWindow.isRegistered() && StringUtils.hasText(link))
			mainWindow.addBanner(link);
	}
}
