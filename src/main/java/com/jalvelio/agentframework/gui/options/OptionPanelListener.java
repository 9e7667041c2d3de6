package com.jalvelio.agentframework.gui.options;

/** Hears of the changes an option page makes at once, outside the settings it saves. */
public interface OptionPanelListener {

	void passwordChanged(OptionPanelEvent event);

	void registrationChanged(OptionPanelEvent event);

	void securityLevelChanged(OptionPanelEvent event);

	void filtersChanged(OptionPanelEvent event);

	/** The database password, asked for by a page. */
	String requestPassword(OptionPanelEvent event) throws Exception;
}
