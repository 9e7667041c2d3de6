package com.jalvelio.util.gui;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.UIManager;

/** A wrapping warning: the warning icon beside a text in red (a message key or text). */
public class WarningLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public WarningLabel(String key) {
		super("<html>" + GuiUtils.textOf(key) + "</html>", UIManager.getIcon("OptionPane.warningIcon"), LEADING);
		setForeground(Color.RED.darker());
	}
}
