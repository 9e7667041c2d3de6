/*
 * Turns a left click in the select column into a SelectRequest for the clicked row and every other
 * selected row, and hands it to the listener. The request includes them, or excludes them when the
 * clicked row's item is already included. Table and tree repaint at once and again when the
 * request completes or fails. With a popup menu, the platform's popup trigger first selects the
 * row under the pointer when that row is not selected, then shows the menu.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.util.gui.JMenuBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Selects the rows of a file table for backup: a click in the select column includes the selected rows, or
 * excludes them when the clicked one is included already; the popup trigger shows the table's menu.
 */
public class BackupTableSelectionAdapter extends MouseAdapter {

	private static final Logger log = Logger.getLogger(BackupTableSelectionAdapter.class);

	private final JTable table;
	private final JMenuBuilder<JPopupMenu> popup;
	private final int selectColumn;
	private final DynamicTree<?> tree;
	/**
	 * Raw type, so a request of any item type can be sent.
	 */
	@SuppressWarnings("rawtypes")
	private final SelectRequestListenerI listener;

	/** For a table whose first column selects, with a popup menu; the tree (may be null) is redrawn after changes. */
	public BackupTableSelectionAdapter(JTable table, JMenuBuilder<JPopupMenu> popup, DynamicTree<?> tree,
			SelectRequestListenerI<?> listener) {
		this(table, popup, 0, tree, listener);
	}

	public BackupTableSelectionAdapter(JTable table, int selectColumn, DynamicTree<?> tree, SelectRequestListenerI<?> listener) {
		this(table, null, selectColumn, tree, listener);
	}

	/**
	 * A null popup disables the menu, and a null tree skips tree repaints.
	 */
	private BackupTableSelectionAdapter(JTable table, JMenuBuilder<JPopupMenu> popup, int selectColumn, DynamicTree<?> tree,
			SelectRequestListenerI<?> listener) {
		this.table = table;
		this.popup = popup;
		this.selectColumn = selectColumn;
		this.tree = tree;
		this.listener = listener;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Popup triggers come on press on some platforms and on release on others, so both
		// handlers check.
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (popup != null && e.isPopupTrigger()) {
			int row = table.rowAtPoint(e.getPoint());
			// A trigger on an unselected row makes it the only selection, while on a selected row
			// the selection is kept for the menu.
			if (row >= 0 && !table.isRowSelected(row)) {
				table.setRowSelectionInterval(row, row);
			}
			popup.fireMenuSelected();
			popup.getComponent().show(table, e.getX(), e.getY());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mouseClicked(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e) || table.columnAtPoint(e.getPoint()) != selectColumn) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		Selectable clicked = itemAt(row);
		if (clicked == null) {
			return;
		}
		Selectable[] items = selectedItems(clicked);
		SelectionFlagSet current = clicked.getSelectionFlagSets();
		// Toggles by the clicked row alone: included gives EXCLUDED for all items, while an
		// excluded row or one with no flags gives INCLUDED.
		NodeFlag next = current != null && current.isIncluded() ? NodeFlag.EXCLUDED : NodeFlag.INCLUDED;
		SelectRequest<Selectable> request = new SelectRequest<Selectable>(table, items,
				new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, next), new SelectRequest.Callback<Selectable>() {
					@Override
					public void requestComplete(SelectRequest<Selectable> done) {
						repaint();
					}

					@Override
					public void requestFailed(SelectRequest<Selectable> failed, Exception error) {
						log.error("Selection failed", error);
						repaint();
					}
				});
		listener.sendRequest(request);
		// Repaints now as well, before the listener reports back.
		repaint();
	}

	private void repaint() {
		table.repaint();
		if (tree != null) {
			tree.repaint();
		}
	}

	private Selectable itemAt(int row) {
		if (row < 0) {
			return null;
		}
		Object value = table.getValueAt(row, selectColumn);
		if (value instanceof Selectable) {
			return (Selectable) value;
		}
		// Fallback when the cell holds no Selectable: the first selected item, which need not be
		// the clicked row.
		if (table instanceof ItemListI) {
			for (Object item : ((ItemListI<?>) table).getSelectedItems()) {
				if (item instanceof Selectable) {
					return (Selectable) item;
				}
			}
		}
		return null;
	}

	/** The selected rows' items, the clicked one first. */
	private Selectable[] selectedItems(Selectable clicked) {
		List<Selectable> result = new ArrayList<Selectable>();
		result.add(clicked);
		if (table instanceof ItemListI) {
			for (Object item : ((ItemListI<?>) table).getSelectedItems()) {
				// The identity check keeps the clicked item from being listed twice.
				if (item instanceof Selectable && item != clicked) {
					result.add((Selectable) item);
				}
			}
		}
		return result.toArray(new Selectable[result.size()]);
	}
}
