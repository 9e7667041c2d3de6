package com.jalvelio.util.gui;

import java.awt.Color;

import javax.swing.JLabel;

/** A wrapping note in small grey text; each part is a message key or a text (HTML allowed), joined in order. */
public class InfoLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public InfoLabel(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(GuiUtils.textOf(part));
		}
		setText(text.toString());
		setForeground(Color.DARK_GRAY);
		setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
	}

	/** Shows the text wrapped (as HTML). */
	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() || text.regionMatches(true, 0, "<html>", 0, 6) ? text
				: "<html>" + text + "</html>");
	}
}
