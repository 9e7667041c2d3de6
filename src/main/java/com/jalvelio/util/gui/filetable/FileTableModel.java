package com.jalvelio.util.gui.filetable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a file table (check column, name, size, date, type); subclasses tell the values of a row and how
 * a row is checked, excluded or deselected.
 */
public abstract class FileTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	protected final List<Object> data = new ArrayList<Object>();

	protected final FileTableColumnModel columnModel = createColumnModel();

	/** The table's columns: check 0, name 1, size 2, date 3, type 4. */
	protected FileTableColumnModel createColumnModel() {
		return new FileTableColumnModel(0, 1, 2, 3, FileTableColumnModel.getFileTypeColIndex(4));
	}

	public FileTableColumnModel getColumnModel() {
		return columnModel;
	}

	/** Changes the row's check state: val 0 checks or unchecks it, 1 excludes it or takes its exclusion off. */
	public abstract void setValueAt(int val, int row, int col);

	/** Sets the row's state: 0 deselected, 1 selected, 3 excluded. */
	public abstract void setValues(int choice, int row);

	public synchronized void addRow(Object row) {
		data.add(row);
	}

	public synchronized Object get(int row) {
		return data.get(row);
	}

	/** A copy of the rows. */
	public synchronized Iterator<Object> getRows() {
		return new ArrayList<Object>(data).iterator();
	}

	public synchronized void clear() {
		data.clear();
	}

	/** Tells the table all rows changed. */
	public void refresh() {
		fireTableDataChanged();
	}

	@Override
	public synchronized int getRowCount() {
		return data.size();
	}

	/** Enough columns for the highest model index shown. */
	@Override
	public int getColumnCount() {
		int result = 0;
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			result = Math.max(result, columnModel.getColumn(i).getModelIndex() + 1);
		}
		return result;
	}

	@Override
	public String getColumnName(int column) {
		return columnModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnModel.getColumnClass(columnModel.getColumn(column).getModelIndex());
	}
}
