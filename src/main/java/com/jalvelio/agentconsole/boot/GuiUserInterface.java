package com.jalvelio.agentconsole.boot;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The console's user interface as the framework knows it (Manager.registerUserInterface): messages and questions
 * are shown over the main window, on the event dispatch thread.
 */
class GuiUserInterface
{
	private static final Logger log = Logger.getLogger(GuiUserInterface.class);
	private final MainWindow mainWindow;

	public GuiUserInterface(MainWindow mainWindow)
	{
		this.mainWindow = mainWindow;
	}

	public MainWindow getMainWindow()
	{
		return mainWindow;
	}

	/** @param messageType a JOptionPane message type */
	public void showMessage(final String title, final String message, final int messageType)
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(parent(), message, title, messageType);
			}
		});
	}

	/** @return true if the user answers yes */
	public boolean askQuestion(final String title, final String question)
	{
		final AtomicInteger answer = new AtomicInteger(JOptionPane.NO_OPTION);
		onEventThread(new Runnable()
		{
			public void run()
			{
				answer.set(JOptionPane.showConfirmDialog(parent(), question, title, JOptionPane.YES_NO_OPTION));
			}
		});
		return answer.get() == JOptionPane.YES_OPTION;
	}

	private Component parent()
	{
		return mainWindow instanceof Component ? (Component) mainWindow : null;
	}

	private static void onEventThread(Runnable task)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			task.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(task);
		}
		catch (Exception e)
		{
			log.error("Could not show the message", e);
		}
	}
}
