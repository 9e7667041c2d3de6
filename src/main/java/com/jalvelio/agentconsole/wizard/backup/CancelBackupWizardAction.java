package com.jalvelio.agentconsole.wizard.backup;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$char;
import static com.jalvelio.util.ConfirmDialogs.showOkCancelWarningDialog;

import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * This Action cancels the wizard.
 */
public class CancelBackupWizardAction extends AbstractAction {
    private final Component parent;
    private final Action action;

    /**
     * Constructor.
     *
     * @param parent The parent Component. This is required because the showOkCancelWarningDialog
     *            method requires a parent component to center the dialog over.
     * @param action The action to notify the wizard that the user has pressed cancel.
     */
    public CancelBackupWizardAction(final Component parent, final Action action) {
        // Label and mnemonic are localized; 'C' is passed as the mnemonic fallback.
        super($S("Cancel"));
        this.parent = parent;
        this.action = action;
        // MNEMONIC_KEY must hold an Integer key code, hence the cast from char before boxing.
        putValue(Action.MNEMONIC_KEY, (int) $char("Cancel_Mnemonic", 'C'));
    }

    /**
     * {@inheritDoc} Displays the confirm dialog, asking whether the user really wants to cancel the
     * wizard and notifies the main wizard if the user confirmed with OK.
     */
    public void actionPerformed(final ActionEvent e) {
        boolean shouldExit =
                showOkCancelWarningDialog(parent, Shortcuts.$S("S_W_CANCEL_TEXT"),
                        $S("S_W_Incomplete_setup"));

        if (shouldExit) {
            // The original event is forwarded only on OK. Choosing Cancel in the dialog leaves the
            // wizard open.
            action.actionPerformed(e);
        }
    }
}
