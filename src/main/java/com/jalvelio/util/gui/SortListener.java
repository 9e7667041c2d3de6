package com.jalvelio.util.gui;

/** Sorts a table when the user clicks a column's header. */
public interface SortListener {

	void tableSortInstruction(SortEvent event);
}
