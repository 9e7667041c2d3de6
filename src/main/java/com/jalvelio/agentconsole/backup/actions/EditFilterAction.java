/*
 * Swing action that opens a new EditFilterDialog over the given frame each time it fires, handing
 * the dialog the SelectionRuleListener supplied at construction.
 */
package com.jalvelio.agentconsole.backup.actions;

import com.jalvelio.agentconsole.filters.EditFilterDialog;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * The EditFilterAction allows the user to edit inclusion and exclusion filters
 * by opening an {@link EditFilterDialog}.
 */
public class EditFilterAction extends AbstractAction {
	private final JFrame parent;
	private final SelectionRuleListener ruleListener;

	public EditFilterAction(final JFrame parent, final SelectionRuleListener ruleListener) {
		super(Shortcuts.$S("J_F_S_Edit_Filters"));
		this.parent = parent;
		this.ruleListener = ruleListener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A fresh dialog is built on every invocation, so no dialog instance is reused between
		// openings from this action.
		final EditFilterDialog d = new EditFilterDialog(parent, ruleListener);
		d.setVisible(true);
	}
}
