package com.jalvelio.util.gui.filetable;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** The columns of a file table. */
public interface FileTableColumnModelI extends TableColumnModel {

	TableColumn getCheckColumn();

	TableColumn getNamesColumn();

	TableColumn getSizeColumn();

	TableColumn getDateColumn();

	/** The file type column, or null when it is not shown. */
	TableColumn getFiletypeColumn();
}
