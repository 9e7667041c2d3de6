package com.jalvelio.agentframework.gui.menu;

import javax.swing.JFrame;

/** A plug-in interface: the plug-in may stop the console's menu actions before they run. */
public interface ActionInterceptSupport {

	/** @return false to stop the "Backup now" action */
	boolean backupNowAction(JFrame parent);
}
