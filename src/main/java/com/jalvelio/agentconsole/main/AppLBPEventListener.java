/*
 * Turns connection status events into main-window banner updates. Event id 0 passes the
 * connection's current advert URL to the banner link, and id 1 adds or removes the banner
 * depending on registration. Banner changes are queued onto the Swing event thread, but the
 * registered flag is set at once on the calling thread, so it can change before the queued task
 * runs. Other ids are ignored.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentconsole.main.tasks.AddBannerTask;
import com.jalvelio.agentconsole.main.tasks.RemoveBannerTask;
import com.jalvelio.agentconsole.main.tasks.SetBannerLinkTask;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.LbpEventListener;
import com.jalvelio.agentframework.spcomms.SpConnectionI;

import javax.swing.SwingUtilities;

class AppLBPEventListener implements LbpEventListener {

	private final MainWindow mainWindow;

	public AppLBPEventListener(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
	}

	public void statusEvent(LbpEvent event) {
		switch (event.getId()) {
		case 0: {
			// Advert URL changed
			String link = ((SpConnectionI) event.getSource()).getAdvertURL();
			SwingUtilities.invokeLater(new SetBannerLinkTask(mainWindow,link));
			break;
		}
		case 1:
			// Registration changed
			if (!((SpConnectionI) event.getSource()).isRegistered()) {
				SwingUtilities.invokeLater(new AddBannerTask(mainWindow));
				mainWindow.setRegistered(false);
			} else {
				SwingUtilities.invokeLater(new RemoveBannerTask(mainWindow));
				mainWindow.setRegistered(true);
			}
			break;
		default:
			break;
		}
	}
}
