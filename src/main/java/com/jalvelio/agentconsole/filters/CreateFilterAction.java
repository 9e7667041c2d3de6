/*
 * Swing action that, each time it fires, builds a new NewFilterDialog on the stored frame and
 * shows it, passing along the rule listener given at construction; the action itself keeps no
 * state between invocations.
 */
package com.jalvelio.agentconsole.filters;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.selection.SelectionRuleListener;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Action that opens the dialog for creating a new filter.
 */
public class CreateFilterAction extends AbstractAction
{
	public CreateFilterAction(JFrame parent, SelectionRuleListener ruleListener)
	{
		super($S("J_F_S_New_Filter"));

		this.parent = parent;
		this.ruleListener = ruleListener;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// A fresh dialog per invocation, so nothing entered in an earlier dialog carries over.
		NewFilterDialog dlg = new NewFilterDialog(parent, ruleListener);
		dlg.setVisible(true);
	}

	private final JFrame parent;
	private final SelectionRuleListener ruleListener;
}
