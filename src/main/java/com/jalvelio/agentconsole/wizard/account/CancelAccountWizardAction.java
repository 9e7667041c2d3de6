/*
 * Cancel button for the account wizard that asks for confirmation before forwarding the event to
 * the wrapped action. The warning text depends on whether the connection file exists, and
 * declining leaves the wizard open.
 */
package com.jalvelio.agentconsole.wizard.account;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CancelAccountWizardAction extends AbstractAction
{
	private final Component parent;
	private final Action action;
	
	public CancelAccountWizardAction(Component parent, Action action)
	{
		super(Shortcuts.$S("Cancel")); //$NON-NLS-1$
		this.parent = parent;
		this.action = action;
		// The mnemonic comes from a localized char with 'C' as fallback. It is cast to int so that
		// MNEMONIC_KEY holds an Integer.
		putValue(Action.MNEMONIC_KEY, (int) Shortcuts.$char("Cancel_Mnemonic", 'C')); //$NON-NLS-1$
	}
	
	public void actionPerformed(ActionEvent e)
	{
        // The connection file's presence decides which warning message the user sees.
        File f = Files.getFile(Files.CONNECTION_FILE);

        boolean proceed = false;
        if (!f.exists()) {
        	// Declining returns without calling the wrapped action, so the wizard stays open.
        	if (!ConfirmDialogs.showOkCancelWarningDialog(parent,
        			Shortcuts.$S("S_W_INCOMPLETE_TEXT"),
                    Shortcuts.$S("S_W_Incomplete_setup")))
        		return;
        	proceed = true;
        }
        else if (f.exists()) {
        	if (!ConfirmDialogs.showOkCancelWarningDialog(parent,
        			Shortcuts.$S("S_W_EXISTING_SETUP"),
                    Shortcuts.$S("S_W_Incomplete_setup")))
        		return;
        	proceed = true;
        }
        
        // The original event is passed on to the wrapped action.
        if (proceed)
        	action.actionPerformed(e);
	}
}
