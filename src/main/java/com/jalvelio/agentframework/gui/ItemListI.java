package com.jalvelio.agentframework.gui;

/** A list or tree of items of which the user selects some. */
public interface ItemListI<T> {

	/** The selected items (an empty array when none). */
	T[] getSelectedItems();
}
