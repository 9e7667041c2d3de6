/*
 * Shows RPC service health on a status-bar label: ERROR and FATAL events set the service-error
 * icon, and every other event type sets the connected icon.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.util.SafeLabel;
import com.jalvelio.util.gui.StatusEvent;
import com.jalvelio.util.gui.StatusListenerI;

import javax.swing.SwingUtilities;

class RpcStatusListener implements StatusListenerI
{
	private SafeLabel label;

	public RpcStatusListener(SafeLabel label)
	{
		this.label = label;
	}

	public void statusChanged(StatusEvent evt)
	{
		switch (evt.type)
		{
		// Both branches post the icon change with invokeLater, so the label is changed on the
		// Swing event thread whatever thread reports the status.
		case ERROR:
		case FATAL:
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					label.setIcon(AppImage.SB_SERVICE_ERROR);
				}
			});
			break;
		default:
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					label.setIcon(AppImage.SB_SERVICE_CONNECTED);
				}
			});
			break;
		}
	}
}
