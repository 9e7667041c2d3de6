package com.jalvelio.agentframework.wizard;

import java.util.List;

import javax.swing.JPanel;

/**
 * A page of a {@link WizardDialog}: a panel with a title and a description, whose data the wizard collects.
 */
public class WizardPage extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final String description;
	private WizardDialog controller;

	public WizardPage(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The wizard that shows this page.
	 */
	public WizardDialog getController() {
		return controller;
	}

	void setController(WizardDialog controller) {
		this.controller = controller;
	}

	/**
	 * The data model this page edits, or null.
	 */
	public Object getData() {
		return null;
	}

	/**
	 * The type under which the data of this page is known.
	 */
	public Class<?> getDataType(Object data) {
		return data.getClass();
	}

	/**
	 * Whether the page counts as a step of the wizard's progress.
	 */
	public boolean needsProgress() {
		return true;
	}

	/**
	 * Called when the page is shown.
	 */
	public void onEnter(List<WizardPage> path) {
	}

	/**
	 * Called when the user leaves the page forward.
	 */
	public void onExit(List<WizardPage> path) {
	}

	/**
	 * The help page of this page, relative to the install folder, or null.
	 */
	public String getHelp() {
		return null;
	}

	public void setPrevEnabled(boolean enabled) {
		if (controller != null) {
			controller.getBackBtn().setEnabled(enabled);
		}
	}
}
