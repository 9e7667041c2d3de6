package com.jalvelio.util.gui.filetable;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/** Shows a date and time in the short form of the user's locale. */
public class FileTableDateCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	@Override
	protected void setValue(Object value) {
		setText(value instanceof Date ? format.format((Date) value) : value == null ? "" : value.toString());
	}
}
