/*
 * Runs on any thread. It does nothing unless the dial-up line is connected and not grabbed;
 * otherwise it shows the countdown dialog on the event dispatch thread and waits for it to close.
 * It hangs up unless the dialog's action is CANCEL.
 */
package com.jalvelio.agentconsole.main.tasks;

import com.jalvelio.agentconsole.connection.DisconnectDialog;
import com.jalvelio.agentframework.os.dialup.DialupManager;
import com.jalvelio.agentframework.os.dialup.DialupManagerI;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Offers to hang up the dial-up connection that no backup uses anymore; it hangs up when the user agrees or does
 * not answer within the countdown.
 */
public class DisconnectTask implements Runnable
{
	private static final Logger log = Logger.getLogger(DisconnectTask.class);
	private static final int COUNTDOWN_SECONDS = 30;
	private final JFrame parent;

	public DisconnectTask(JFrame parent)
	{
		this.parent = parent;
	}

	public void run()
	{
		DialupManagerI dialup = DialupManager.getInstance();
		if (!dialup.isConnectedAndNotGrabbed())
			return;
		// Carries the dialog's answer from the event thread back to this one; starting at CANCEL
		// means a failed invokeAndWait leaves the line up.
		final AtomicInteger action = new AtomicInteger(DisconnectDialog.CANCEL);
		Runnable ask = new Runnable()
		{
			public void run()
			{
				DisconnectDialog dialog = new DisconnectDialog(parent, COUNTDOWN_SECONDS);
				dialog.setVisible(true);
				action.set(dialog.getAction());
			}
		};
		try
		{
			// invokeAndWait cannot be called from the event dispatch thread, so there the dialog
			// runs directly.
			if (SwingUtilities.isEventDispatchThread())
				ask.run();
			else
				SwingUtilities.invokeAndWait(ask);
			if (action.get() != DisconnectDialog.CANCEL)
				dialup.disconnectNow();
		}
		catch (Exception e)
		{
			log.error("Could not hang up the dial-up connection", e);
		}
	}
}
