package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.util.gui.filetable.FileTableColumnModelI;

import java.io.InterruptedIOException;

import javax.swing.table.TableModel;

/** A file table model shown sorted: rows are given in view order and mapped to the model's. */
public interface TableSorterI extends TableModel {

	/** Adds a row (shown after the next update); throws when the loading thread is interrupted. */
	void addRow(Object row) throws InterruptedException, InterruptedIOException;

	/** The row object shown at the view row. */
	Object get(int row);

	/**
	 * The column model of the file table the rows are shown in.
	 */
	FileTableColumnModelI getColumnModel();

	/**
	 * Whether a sort order is applied to the view rows.
	 */
	boolean isSorted();

	/** The model row of the view row. */
	int getRowIndex(int viewRow);

	/** The view row of the model row. */
	int rowOfIndex(int modelRow);

	/** Changes the check state of the view row (see the file table model). */
	void setValueAt(int val, int row, int col);

	/** Sets the state of the view row: 0 deselected, 1 selected, 3 excluded. */
	void setValues(int choice, int row);
}
