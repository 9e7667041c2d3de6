package com.jalvelio.util.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/** The lines of a log shown in a list: many lines are added quickly and shown at once with {@link #updateAll()}. */
public class LogListModel extends AbstractListModel<String> {

	private static final long serialVersionUID = 1L;

	private final List<String> lines = new ArrayList<String>();
	private int shown;

	/** Adds the line without telling the list (see {@link #updateAll()}). */
	public synchronized void addFast(String line) {
		lines.add(line);
	}

	/** Tells the list of the lines added since the last update. */
	public void updateAll() {
		int from;
		int to;
		synchronized (this) {
			from = shown;
			to = lines.size() - 1;
			shown = lines.size();
		}
		if (to >= from) {
			fireIntervalAdded(this, from, to);
		}
	}

	public void removeAllElements() {
		int last;
		synchronized (this) {
			last = shown - 1;
			lines.clear();
			shown = 0;
		}
		if (last >= 0) {
			fireIntervalRemoved(this, 0, last);
		}
	}

	@Override
	public synchronized int getSize() {
		return shown;
	}

	@Override
	public synchronized String getElementAt(int index) {
		return lines.get(index);
	}
}
