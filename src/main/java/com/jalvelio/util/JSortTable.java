/*
 * A file table sorted by header clicks: a click becomes a SortEvent sent to every registered
 * SortListener, and the current model, which must be a TableSorter, is registered as one. Models
 * are swapped without rebuilding columns, through setModel or when the model fires a
 * SwapActiveTableModelEvent. The constructor sets widths and renderers on the check, name, size,
 * date and optional file-type columns, and updateUI re-applies the name renderer from the Hebrew
 * display setting.
 */
package com.jalvelio.util;

import static com.jalvelio.agentframework.settings.UserSetting.VIEW_FILESELECT_HEBREW;
import static com.jalvelio.agentframework.util.Shortcuts.$UB;

import com.jalvelio.agentframework.gui.backupselectiontree.SwapActiveTableModelEvent;
import com.jalvelio.agentframework.gui.backupselectiontree.TableSorterI;
import com.jalvelio.util.gui.SortButtonRenderer;
import com.jalvelio.util.gui.SortEvent;
import com.jalvelio.util.gui.SortListener;
import com.jalvelio.util.gui.filetable.FileTableColumnModelI;
import com.jalvelio.util.gui.filetable.FileTableDateCellRenderer;
import com.jalvelio.util.gui.filetable.FileTableSizeCellRenderer;
import com.jalvelio.util.gui.filetable.TableSorter;
import com.jalvelio.util.gui.hebrew.HebrewFilenameCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JSortTable extends JTable {

	/**
	 * Has no initialiser and is created lazily: JTable's constructor calls the overridden
	 * setModel, which adds the model as a listener before this class's field initialisers run, so
	 * an initialiser would discard that registration.
	 */
	private Vector<SortListener> sortListeners;

	public JSortTable(TableSorterI dm) {
		// dm serves as both table model and column model; since the JTable constructor passes it
		// to the overridden setModel, it must also be a TableSorter or the cast there fails.
		super(dm, dm.getColumnModel());
		// The setModel override skips JTable.setModel, so the header-row refresh that method would
		// fire is issued here.
		tableChanged(new TableModelEvent(dataModel, TableModelEvent.HEADER_ROW));
		addMouseListenerToHeader();
		setShowGrid(false);
		setBackground(Color.white);
		SortButtonRenderer hrenderer = new SortButtonRenderer();

		FileTableColumnModelI colModel = dm.getColumnModel();
		TableColumn column = colModel.getCheckColumn();
		column.setMaxWidth(30);
		column.setHeaderRenderer(hrenderer);
		column.setCellRenderer(new IconRenderer());

		column = colModel.getNamesColumn();
		column.setHeaderRenderer(hrenderer);
		if ($UB(VIEW_FILESELECT_HEBREW, false)) {
			column.setCellRenderer(new HebrewFilenameCellRenderer());
		} else {
			column.setCellRenderer(new DefaultTableCellRenderer());
		}
        column = colModel.getSizeColumn();
        column.setMaxWidth(90);
        column.setPreferredWidth(70);
        column.setCellRenderer(new FileTableSizeCellRenderer());
        column.setHeaderRenderer(hrenderer);

        column = colModel.getDateColumn();
        column.setMaxWidth(150);
        column.setPreferredWidth(120);
        column.setCellRenderer(new FileTableDateCellRenderer());
        column.setHeaderRenderer(hrenderer);

        column = colModel.getFiletypeColumn();
		// The file-type column may be absent, so it gets the sort header renderer only when
		// present.
		if (column!=null) {
			column.setHeaderRenderer(hrenderer);
		}
		setIntercellSpacing(new Dimension(0, 0));
	}

	private void addMouseListenerToHeader() {
		MouseAdapter listMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = getColumnModel();
				// getColumnIndexAtX gives -1 past the last column; the view index found here is
				// what the sort event carries.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = viewColumn;
				if (e.getClickCount() == 1 && column != -1) {
					//.. Determine which direction to sort. (if shift is pressed, reverse sort)
					TableColumn tableColumn = columnModel.getColumn(column);
					TableCellRenderer renderer = tableColumn.getHeaderRenderer();
					boolean ascending;

					int shiftPressed = e.getModifiers();
					shiftPressed &= InputEvent.SHIFT_MASK;
					// For headers without a SortButtonRenderer, Shift turns the default ascending
					// order into descending.
					ascending = (shiftPressed == 0);

					if (renderer instanceof SortButtonRenderer) {
						SortButtonRenderer srenderer = (SortButtonRenderer) renderer;
						srenderer.setSelectedColumn(column);
						// With a SortButtonRenderer the direction comes from its state, read after
						// setSelectedColumn has seen the click, state 1 meaning ascending; Shift
						// has no effect here, and every column set up in the constructor uses such
						// a renderer.
						if (1 == srenderer.getState(column)) {
							ascending = true;
						} else {
							ascending = false;
						}
					}
					fireSortEvent(column, ascending);
				}
			}
		};
		setColumnSelectionAllowed(false);
		JTableHeader th = getTableHeader();
		th.addMouseListener(listMouseListener);
	}

    
	public void setModel(TableModel model) {
		setSimilarModel((TableSorter) model);
	}

	
	/**
	 * Moves the table-model and sort listener registrations from the old sorter to the new one and
	 * fires a "model" property change; unlike JTable.setModel it neither rebuilds columns nor
	 * fires a table change, so the new sorter must fit the existing column layout. Passing the
	 * current model does nothing.
	 */
	public synchronized void setSimilarModel(TableSorter dataModel) {
		if (dataModel == null) {
			throw new IllegalArgumentException("Cannot set a null TableModel");
		}
		if (this.dataModel != dataModel) {
			TableSorter old = (TableSorter) this.dataModel;
			if (old != null) {
				old.removeTableModelListener(this);
				removeSortListener(old);
			}
			this.dataModel = dataModel;
			dataModel.addTableModelListener(this);
			addSortListener(dataModel);
			firePropertyChange("model", old, dataModel);
		}
	}

	public void addSortListener(SortListener listener) {
		if (sortListeners == null) {
			sortListeners = new Vector<SortListener>(1);
		}
		sortListeners.addElement(listener);
	}

	public void removeSortListener(SortListener listener) {
		if (sortListeners == null) {
			sortListeners = new Vector<SortListener>(1);
		}
		sortListeners.removeElement(listener);
	}

	private void fireSortEvent(int column, boolean ascending) {
		if (sortListeners == null) {
			sortListeners = new Vector<SortListener>(1);
		}

		for (int i = 0; i < sortListeners.size(); i++) {
			SortListener listener = sortListeners.elementAt(i);
			listener.tableSortInstruction(new SortEvent(column, ascending));
		}
	}

	
	public void tableChanged(TableModelEvent e) { 
		// A SwapActiveTableModelEvent carries the replacement sorter as its source, so the table
		// switches to it instead of treating the event as a data change.
		if ((Object) e instanceof SwapActiveTableModelEvent) {
			setSimilarModel((TableSorter) e.getSource());
		} else {
			super.tableChanged(e);
		}
	}

	//.. iconRenderer ---------------------------------------
	static class IconRenderer extends DefaultTableCellRenderer {
		public IconRenderer() {
			super();
			setHorizontalAlignment(JLabel.CENTER);
		}

		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			// Only ImageIcon values are drawn; any other value, including null, leaves the cell
			// blank, and clearing the text keeps the value's toString from showing.
			setIcon(value instanceof ImageIcon ? (ImageIcon) value : null);
			setValue("");
			return this;
		}
	}

	
	public Class<?> getColumnClass(int column) {
		return getModel().getColumnClass(column);
	}

	
	public void updateUI() {
		super.updateUI();
		TableColumnModel colModel = getColumnModel();
		// For a file column model the name renderer is recreated from the current Hebrew setting;
		// otherwise existing Hebrew renderers are only refreshed, because cell renderers are not
		// in the component tree that a look-and-feel update walks.
		if (colModel instanceof FileTableColumnModelI) {
			FileTableColumnModelI fileModel = (FileTableColumnModelI)colModel;
			TableColumn column = fileModel.getNamesColumn();
			if ($UB(VIEW_FILESELECT_HEBREW, false)) {
				column.setCellRenderer(new HebrewFilenameCellRenderer());
			} else {
				column.setCellRenderer(new DefaultTableCellRenderer());
			}
		} else {
			for (int i=0; i<colModel.getColumnCount(); i++) {
				TableCellRenderer renderer = colModel.getColumn(i).getCellRenderer();
				if (renderer instanceof HebrewFilenameCellRenderer) {
					((HebrewFilenameCellRenderer)renderer).updateUI();
				}
			}
		}
	}
	
}
