package com.jalvelio.util.gui;

import java.awt.print.PrinterException;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

/** Prints a text component, asking the user for the printer first. */
public class SwingPrinter {

	public void print(JEditorPane pane) {
		try {
			pane.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(pane, e.getMessage(), GuiUtils.textOf("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
