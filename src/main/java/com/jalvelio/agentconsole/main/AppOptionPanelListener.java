/*
 * Applies option panel changes to the running application. Filter changes reload the filter set
 * and the exclusions and then repaint the frame. Password, registration and security level changes
 * are pushed into the main window, and password requests are answered from its stored database
 * password.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.gui.options.OptionPanelEvent;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentservice.selections.FilterSet;

import javax.swing.JFrame;

class AppOptionPanelListener implements OptionPanelListener {

	private final JFrame parent;
	private final MainWindow mainWindow;
	private final FilterManagerI filterManager;

	public AppOptionPanelListener(JFrame parent, MainWindow mainWindow, FilterManagerI filterManager) {
		this.parent = parent;
		this.mainWindow = mainWindow;
		this.filterManager = filterManager;
	}

	/**
	 * Filters are loaded into the manager before exclusions are reloaded, and the repaint comes
	 * last so the frame reflects both.
	 */
	public void filtersChanged(OptionPanelEvent event) {
		FilterSet.loadFilters(filterManager);
		filterManager.reloadExclusionsFilter();
		this.parent.repaint();
	}

	public void passwordChanged(OptionPanelEvent event) {
		mainWindow.setDatabasePassword(event.getPassword());
	}

	public void registrationChanged(OptionPanelEvent event) {
		this.mainWindow.setRegistered(event.isRegistered());
	}

	public void securityLevelChanged(OptionPanelEvent event) {
		this.mainWindow.setSecurityLevel(event.getSecurityLevel());
	}

	public String requestPassword(OptionPanelEvent event) {
		return this.mainWindow.getDatabasePassword();
	}
}
