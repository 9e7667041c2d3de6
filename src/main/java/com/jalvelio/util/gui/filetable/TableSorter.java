/*
 * Presents a file table model's rows in sorted order by keeping a list of model row indexes in
 * view order. The list is rebuilt only by update(), which also runs when a sort column is chosen
 * or a model event changes the row count. Reads and writes by view row are translated to model
 * rows through that list before reaching the model. Rows added with addRow stay hidden until
 * update() is called, since the model's addRow fires no event.
 */
package com.jalvelio.util.gui.filetable;

import com.jalvelio.agentframework.gui.backupselectiontree.TableSorterI;
import com.jalvelio.util.gui.SortEvent;
import com.jalvelio.util.gui.SortListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Shows a file table model's rows sorted by a column; rows added are shown on {@link #update()}. */
public class TableSorter extends AbstractTableModel implements TableSorterI, SortListener, TableModelListener {

	private static final long serialVersionUID = 1L;

	private final FileTableModel model;
	/**
	 * Entry i is the model row shown at view row i; sort() replaces the whole list under the lock.
	 */
	private List<Integer> indexes = new ArrayList<Integer>();
	/**
	 * -1 means unsorted, so rows keep model order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;
	private TableColumnFormatter formatter;

	public TableSorter(FileTableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	@Override
	public void addRow(Object row) {
		model.addRow(row);
	}

	/** Removes all rows. */
	public void clear() {
		model.clear();
		update();
	}

	/** Shows the rows added, sorted. */
	public void update() {
		sort();
		fireTableDataChanged();
	}

	public void sortByColumn(int column, boolean ascending) {
		this.sortColumn = column;
		this.ascending = ascending;
		update();
	}

	@Override
	public void tableSortInstruction(SortEvent event) {
		sortByColumn(event.getColumn(), event.isAscending());
	}

	/** Formats the values shown (null shows them as the model gives them). */
	public void setColumnFormatter(TableColumnFormatter formatter) {
		this.formatter = formatter;
		fireTableDataChanged();
	}

	private synchronized void sort() {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < model.getRowCount(); i++) {
			result.add(i);
		}
		// The sort is stable, so rows with equal values keep their model order.
		if (sortColumn >= 0) {
			Collections.sort(result, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					// Compares the model's raw values, so a formatter changes what is shown but
					// not the order.
					int c = compareValues(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
					return ascending ? c : -c;
				}
			});
		}
		indexes = result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			// Nulls sort first: null against "a" gives -1.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof String && b instanceof String) {
			// Case is ignored, so "abc" comes before "ABD".
			return ((String) a).compareToIgnoreCase((String) b);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		// Mixed types fall back to text: a Long 10 and an Integer 9 compare "10" with "9", putting
		// 10 first.
		return a.toString().compareTo(b.toString());
	}

	/** The model changed: rows added or removed are sorted in, other changes are passed on. */
	@Override
	public void tableChanged(TableModelEvent e) {
		int size;
		// Reads the size under the lock so it is not taken while sort() swaps the list.
		synchronized (this) {
			size = indexes.size();
		}
		// A changed row count means rows came or went, so the view is rebuilt and sorted again.
		if (size != model.getRowCount() || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			update();
		} else if (e.getFirstRow() == e.getLastRow() && e.getFirstRow() >= 0) {
			// A single row change is passed on at that row's view position, without sorting again.
			int row = rowOfIndex(e.getFirstRow());
			fireTableRowsUpdated(row, row);
		} else {
			fireTableDataChanged();
		}
	}

	@Override
	public synchronized int getRowIndex(int viewRow) {
		return indexes.get(viewRow);
	}

	@Override
	public synchronized int rowOfIndex(int modelRow) {
		// Linear search; gives -1 for a model row that is not shown yet.
		return indexes.indexOf(modelRow);
	}

	@Override
	public boolean isSorted() {
		return sortColumn >= 0;
	}

	@Override
	public Object get(int row) {
		return model.get(getRowIndex(row));
	}

	@Override
	public FileTableColumnModel getColumnModel() {
		return model.getColumnModel();
	}

	@Override
	public synchronized int getRowCount() {
		return indexes.size();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = model.getValueAt(getRowIndex(row), column);
		return formatter == null ? value : formatter.format(column, value);
	}

	@Override
	public void setValueAt(int val, int row, int col) {
		model.setValueAt(val, getRowIndex(row), col);
	}

	@Override
	public void setValues(int choice, int row) {
		model.setValues(choice, getRowIndex(row));
	}
}
