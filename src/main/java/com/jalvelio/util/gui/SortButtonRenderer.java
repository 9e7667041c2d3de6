package com.jalvelio.util.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table header drawing the sort order of the column sorted by: state 1 ascending, 2 descending, 0 not sorted.
 * Selecting the sorted column again reverses its order.
 */
public class SortButtonRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;
	public static final int UP = 1;
	public static final int DOWN = 2;

	private final Map<Integer, Integer> states = new HashMap<Integer, Integer>();
	private int selectedColumn = -1;

	public SortButtonRenderer() {
		setHorizontalTextPosition(SwingConstants.LEFT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		setText(value == null ? "" : value.toString());
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setFont(table.getTableHeader().getFont());
		int state = getState(column);
		setIcon(state == UP ? UIManager.getIcon("Table.ascendingSortIcon")
				: state == DOWN ? UIManager.getIcon("Table.descendingSortIcon") : null);
		return this;
	}

	/** Sorts by the column: ascending at first, reversed when it is sorted by already. */
	public void setSelectedColumn(int column) {
		int state = column == selectedColumn && getState(column) == UP ? DOWN : UP;
		states.clear();
		states.put(column, state);
		selectedColumn = column;
	}

	public int getSelectedColumn() {
		return selectedColumn;
	}

	public int getState(int column) {
		Integer state = states.get(column);
		return state == null ? NONE : state;
	}
}
