/*
 * Shows an informational dialog warning about archived data, with its title and text taken from
 * the message bundle.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.locale.MessageBundle;

import java.awt.Component;

import javax.swing.JOptionPane;

class ArchivedWarningController {
    private MessageBundle messages;

    public ArchivedWarningController(final MessageBundle messages) {
        this.messages = messages;
    }

    public void showArchivedDataWarning() {
        // When no parent is given, JOptionPane's shared root frame positions the dialog.
        showArchivedDataWarning(JOptionPane.getRootFrame());
    }

    /**
     * @param parent component to place message dialog on
     */
    public void showArchivedDataWarning(final Component parent) {
        final String title = messages.getString("R_T_M_Archived_data_warning_title");
        final String msg = messages.getString("R_T_M_Archived_data_warning");
        // The dialog is modal, so this returns only after the user dismisses it.
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
