package com.jalvelio.util.gui;

/** The user asked to sort a table by a column. */
public class SortEvent {

	private final int column;
	private final boolean ascending;

	public SortEvent(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public int getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}
}
