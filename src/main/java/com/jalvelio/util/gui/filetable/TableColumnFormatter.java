package com.jalvelio.util.gui.filetable;

/** Changes how the values of a file table's columns are shown (e.g. for a plug-in's own items). */
public interface TableColumnFormatter {

	/** The value to show in the column for the model's value. */
	Object format(int column, Object value);
}
