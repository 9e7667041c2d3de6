package com.jalvelio.util.gui;

import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/** A row of dialog buttons (right aligned by default); each button's action command names it. */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonPanel() {
		this(FlowLayout.RIGHT);
	}

	/** @param alignment a {@link FlowLayout} alignment */
	public ButtonPanel(int alignment) {
		super(new FlowLayout(alignment, 5, 5));
	}

	/** A panel of OK and Cancel buttons (action commands OK_ACTION and CANCEL_ACTION) telling the listener. */
	public static ButtonPanel createOkCancelPanel(ActionListener listener) {
		ButtonPanel panel = new ButtonPanel();
		panel.addButton(DialogAction.SUBMIT, listener);
		panel.addButton(DialogAction.CANCEL, listener);
		return panel;
	}

	/** Adds OK, Cancel and Help buttons (action commands OK_ACTION, CANCEL_ACTION, HELP_ACTION) telling the listener. */
	public void createOkCancelHelp(ActionListener listener) {
		addButton(DialogAction.SUBMIT, listener);
		addButton(DialogAction.CANCEL, listener);
		addButton(DialogAction.HELP, listener);
	}

	private void addButton(DialogAction action, ActionListener listener) {
		JButton button = new JButton(Shortcuts.$S(action.getKey()));
		button.setActionCommand(action.getCommand());
		button.addActionListener(listener);
		add(button);
	}

	/** The button of the action command, or null. */
	public JButton getButtonByAction(String command) {
		for (java.awt.Component c : getComponents()) {
			if (c instanceof JButton && command.equals(((JButton) c).getActionCommand())) {
				return (JButton) c;
			}
		}
		return null;
	}
}
