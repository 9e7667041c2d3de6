package com.jalvelio.agentframework.gui.options;

import com.google.common.eventbus.EventBus;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.guimanager.GuiManager;

import java.net.URL;

import javax.swing.JComponent;

/** Makes one page of the options dialog. */
public interface OptionPanelFactory {

	/** The page's name (its title's message key), unique among the pages. */
	String getName();

	/** The page's title as shown. */
	String getTitle();

	/** The page's help, or null. */
	URL getHelpURL();

	/** Makes the page showing the settings; the listener hears of changes the page makes at once. */
	JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus)
			throws Exception;
}
