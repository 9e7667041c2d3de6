package com.jalvelio.agentframework.selection;

/**
 * Something shown with a selection state (tree nodes, files of the detail list).
 */
public interface Selectable {

	Selection getSelection();

	void setSelection(Selection selection);

	SelectionFlagSet getSelectionFlagSets();

	void setSelectionFlagSet(SelectionFlagSet selection);
}
