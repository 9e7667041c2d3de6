package com.jalvelio.agentframework.gui.backupselectiontree;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/** Tells a table's listeners to take the event's source, a table sorter, as the model they follow. */
public class SwapActiveTableModelEvent extends TableModelEvent {

	private static final long serialVersionUID = 1L;

	public SwapActiveTableModelEvent(TableModel newModel) {
		super(newModel, HEADER_ROW);
	}
}
