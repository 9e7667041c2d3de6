package com.jalvelio.util.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text field that takes digits only. */
public class NumberTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public NumberTextField(int value, int columns) {
		super(new PlainDocument() {
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				if (text != null && text.chars().allMatch(Character::isDigit)) {
					super.insertString(offset, text, attributes);
				}
			}
		}, String.valueOf(value), columns);
	}

	/** The number shown (0 when the field is empty or the number too long). */
	public int getValue() {
		try {
			return Integer.parseInt(getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
