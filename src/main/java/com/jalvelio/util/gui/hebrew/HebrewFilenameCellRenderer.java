package com.jalvelio.util.gui.hebrew;

import java.awt.ComponentOrientation;
import java.text.Bidi;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a file name written right to left (Hebrew) from the right edge of its cell. */
public class HebrewFilenameCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		String text = value == null ? "" : value.toString();
		boolean rightToLeft = !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
		setComponentOrientation(rightToLeft ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT);
		setHorizontalAlignment(rightToLeft ? SwingConstants.RIGHT : SwingConstants.LEFT);
		setText(text);
	}
}
