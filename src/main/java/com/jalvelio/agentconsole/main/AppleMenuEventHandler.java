/*
 * Each menu callback builds an ActionEvent with a fixed command string, using this handler as its
 * source, and passes it to the stored listener. The listeners are set once in the constructor and
 * are not checked for null.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.util.file.nativefs.mac.MacApplicationListenerProxy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Apple application menu's About, Preferences and Quit items to the given actions.
 */
class AppleMenuEventHandler extends MacApplicationListenerProxy {

	private ActionListener exitAction;
	private ActionListener aboutAction;
	private ActionListener optionsAction;

	public AppleMenuEventHandler(ActionListener exitAction, ActionListener aboutAction, ActionListener optionsAction) {
		super();
		this.exitAction = exitAction;
		this.aboutAction = aboutAction;
		this.optionsAction = optionsAction;
	}

	public boolean handleAbout() {
		ActionEvent actionEvent = new ActionEvent(this, 0, "About Letsbackup");
		this.aboutAction.actionPerformed(actionEvent);
		return true;
	}

	public boolean handlePreferences() {
		ActionEvent actionEvent = new ActionEvent(this,
				0, "options");
		this.optionsAction.actionPerformed(actionEvent);
		return true;
	}

	/**
	 * About and preferences report the event as handled by returning true; quit returns false
	 * after running the exit action.
	 */
	public boolean handleQuit() {
		ActionEvent actionEvent = new ActionEvent(this, 0, "exit");
		this.exitAction.actionPerformed(actionEvent);
		return false;
	}
	
}
