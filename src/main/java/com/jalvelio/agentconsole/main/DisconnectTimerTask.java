/*
 * Runs a DisconnectTask for the frame synchronously on the java.util.Timer thread, not on the
 * Swing event thread.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentconsole.main.tasks.DisconnectTask;

import java.util.TimerTask;

import javax.swing.JFrame;

public class DisconnectTimerTask extends TimerTask {
	private final JFrame parent;

	public DisconnectTimerTask(JFrame parent) {
		this.parent = parent;
	}

	public void run() {
		Runnable task = new DisconnectTask(parent);
		task.run();
	}
}
