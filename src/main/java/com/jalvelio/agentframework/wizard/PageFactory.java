package com.jalvelio.agentframework.wizard;

import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Hands a {@link WizardDialog} its pages, one after the other. The path is the list of pages shown so far.
 */
public interface PageFactory {
	void setParent(Component parent);

	WizardPage createNextPage(List<WizardPage> path);

	boolean isLastPage(List<WizardPage> path);

	int getPageCount();

	Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path);

	void canceled(List<WizardPage> path);

	void finished(List<WizardPage> path);
}
