package com.jalvelio.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/** Closes a dialog when Escape is pressed anywhere in it. */
public class GlobalEscapeListener extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final JDialog dialog;
	private final boolean dispose;

	/** @param dispose whether Escape disposes of the dialog (else it is only hidden) */
	public GlobalEscapeListener(JDialog dialog, boolean dispose) {
		this.dialog = dialog;
		this.dispose = dispose;
		String key = GlobalEscapeListener.class.getName();
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		dialog.getRootPane().getActionMap().put(key, this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (dispose) {
			dialog.dispose();
		} else {
			dialog.setVisible(false);
		}
	}
}
