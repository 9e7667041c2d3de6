package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginException;

import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/** A plug-in that adds to the console's main window (menu items under "settingsMenu" › "pluginMenu", tool bar). */
public interface GuiPlugin extends Plugin {

	void initGUI(JFrame frame, JToolBar toolBar, JTabbedPane tabs) throws PluginException;

	/** @return the actions for the tool bar, or null */
	List<Action> getToolBarActions();
}
