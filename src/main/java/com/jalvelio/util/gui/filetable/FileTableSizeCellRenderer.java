/*
 * Shows a file size as whole kilobytes, rounded up and right aligned.
 */
package com.jalvelio.util.gui.filetable;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows a file size in KB, right aligned. */
public class FileTableSizeCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final NumberFormat format = NumberFormat.getIntegerInstance();

	public FileTableSizeCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		// Adding 1023 rounds up: 1 byte gives 1 KB, 1025 bytes 2 KB, 0 gives 0 KB; values that are
		// not numbers show empty.
		setText(value instanceof Number ? format.format((((Number) value).longValue() + 1023) / 1024) + " KB" : "");
	}
}
