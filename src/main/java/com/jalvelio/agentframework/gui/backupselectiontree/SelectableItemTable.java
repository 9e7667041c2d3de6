package com.jalvelio.agentframework.gui.backupselectiontree;

import javax.swing.JTable;

/** A detail page holding a table whose rows the user selects for backup by clicking a column. */
public interface SelectableItemTable {

	JTable getItemTable();

	/** The column whose clicks select rows, or -1 when the rows cannot be selected. */
	int getSelectColumn();
}
