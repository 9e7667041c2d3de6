/*
 * Listener that asks a yes/no question with the given message and title. It runs the subclass's
 * execute only when the user answers yes.
 */
package com.jalvelio.agentconsole.backupthrottle;

import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.invoke.constructs.Command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.UIManager;

abstract class ConfirmAction implements ActionListener, Command {
    private final JComponent parent;
	private final String msg;
	private final String title;

    public ConfirmAction(JComponent parent, String msg, String title) {
        this.parent = parent;
		this.msg = msg;
        // A null title falls back to the look-and-feel's default OptionPane title.
        this.title = title == null ? UIManager.getString("OptionPane.titleText") : title;
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
		if(ConfirmDialogs.showYesNoQuestionDialog(parent, msg, title)) {
            execute();
		}
	}

	@Override
	abstract public void execute();
}
