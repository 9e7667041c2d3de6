package com.jalvelio.agentframework.gui;

/** A row of a file table that the user checks (selects) or excludes. */
public abstract class CheckData {

	protected boolean checked;
	protected boolean excluded;

	public abstract String getName();

	/** The name shown in the table. */
	public String getDisplayName() {
		return getName();
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isExcluded() {
		return excluded;
	}

	/** Checks the row, or unchecks it when checked; a toggled row is no longer excluded. */
	public void toggle() {
		checked = !checked;
		excluded = false;
	}

	/** The row's icon: 1 unchecked, 2 excluded, 3 checked. */
	public int getIconIdx() {
		return excluded ? 2 : checked ? 3 : 1;
	}
}
