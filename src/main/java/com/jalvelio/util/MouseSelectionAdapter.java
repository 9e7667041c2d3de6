/*
 * Turns mouse presses, right-button drags and key releases on a JTable into row selection and
 * check-state changes, which it writes through a TableSorterI model. mousePressed records pPoint.
 * A press in model column 0 changes check state through setVal, while a press in any other column
 * allows ordinary row selection. mouseReleased reuses pPoint to restore a multi-row selection or
 * to show the Select/Exclude/Deselect popup. The shared selectedRows snapshot is refreshed after
 * releases and key actions and cleared by resetSelectedRows; it decides whether a check click
 * affects one row or the whole snapshot. The choice field gates behaviour: LOCKED_DOWN blocks
 * check edits, key actions and popup items, and FILE_SELECT_PANEL and RESTORE_PANEL consult the
 * tree's selected node.
 */
package com.jalvelio.util;

import com.jalvelio.agentframework.gui.CheckData;
import com.jalvelio.agentframework.gui.FileCheckData;
import com.jalvelio.agentframework.gui.backupselectiontree.SwapActiveTableModelEvent;
import com.jalvelio.agentframework.gui.backupselectiontree.TableSorterI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.old.DirInfoLocal;
import com.jalvelio.util.gui.filetable.TableSorter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * This class performs the mouse selection on JTables.
 */

public class MouseSelectionAdapter extends MouseAdapter implements TableModelListener{
	private static final Logger log = Logger.getLogger(MouseSelectionAdapter.class);
	/**
	 * Panel values are compared only against the choice field; LOCKED_DOWN is 4, not 3.
	 */
	public static final int DEFAULT_PANEL=0;
	public static final int FILE_SELECT_PANEL=1;
	public static final int RESTORE_PANEL = 2;
	public static final int LOCKED_DOWN = 4;
	/**
	 * Action codes are passed to TableSorterI.setValues. They overlap numerically with the panel
	 * values (SELECT equals FILE_SELECT_PANEL, DESELECT equals DEFAULT_PANEL), so the two sets
	 * must not be mixed.
	 */
	public static final int DESELECT = 0;
	public static final int SELECT = 1;
	public static final int EXCLUDE =3;
	
	/** the table to select */
	final JTable table;
	/**
	 * Read only by showPopup, and only for FILE_SELECT_PANEL and RESTORE_PANEL; in
	 * FILE_SELECT_PANEL its selection path must be non-null.
	 */
	private final JTree tree;
	
	/** Key to perform space action */
	protected final KeyStroke spaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true);
	/** Key to perform escape action */
	protected final KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
	/** Key to perform right arrow action */
	protected final KeyStroke rightArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true);
	/** Key to perform left arrow action */
	protected final KeyStroke leftArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true);
	/** Key to perform up arrow action */
	protected final KeyStroke upArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true);
	/** Key to perform down arrow action */
	protected final KeyStroke downArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true);
	/**
	 * Releasing Shift fires the "shift" action, which snapshots the selection that Shift-based
	 * keys have just extended.
	 */
	protected final KeyStroke shiftKey = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true);

	/**
	 * One listener serves every key binding below and dispatches on the action command string.
	 */
	final TableKeyboardActions tka = new TableKeyboardActions();
	private final MessageBundle messages;

	/** true while a right-button drag may extend the row selection */
	boolean mouseDrag = false;
	
	/**
	 * Press location. mouseReleased and mouseDragged measure against it rather than the current
	 * pointer, so an action follows the cell where the press started.
	 */
	Point pPoint = new Point();

	/** panel choice */
	int choice;
	/**
	 * View row indices captured after the last release or key action; null until then and after
	 * resetSelectedRows.
	 */
	int[] selectedRows;
	/**
	 * Indices 0, 1 and 2 enable Select, Exclude and Deselect. showPopup reads all three, so the
	 * array needs at least three entries.
	 */
	boolean[] popup;
	/**
	 * Replaced by tableChanged when a swap event arrives.
	 */
	TableSorterI tableModel;

	/**
	 * Constructor to create the mouse selection adapter
	 * <p>
	 * Ensure 'tree' is not null when 'panel' is FILE_SELECT_PANEL (1).
	 * 
	 * @param table the table
	 * @param popup which popup menu items (select, exclude, deselect) are shown
	 * @param tableModel the table model 
	 * @param tree the tree
	 * @param panel the panel choice. FILE_SELECT_PANEL (1), DEFAULT_PANEL (0), RESTORE_PANEL (2), LOCKED_DOWN (4).
	 */
	public MouseSelectionAdapter(final JTable table, boolean[] popup, TableSorterI tableModel, JTree tree, int panel){
		this.table = table;
		this.popup = popup;
		this.tableModel = tableModel;
		// Registers before anything else so that swap events reach tableChanged; a null model
		// fails here.
		this.tableModel.addTableModelListener(this);
		this.choice = panel;
		this.tree = tree;

		// Popup labels come from the locale current at construction and are not refreshed later.
		messages = AppLocale.getCurrent().getMainRes();
		
		// Drag handling lives in the inner adapter because MouseAdapter events alone do not
		// deliver drags to this listener.
		table.addMouseMotionListener(new MyMouseMotionAdapter());
		// For keyboard mapping

		table.registerKeyboardAction(tka, "space", spaceKey, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(tka, "right", rightArrowKey, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(tka, "left", leftArrowKey, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(tka, "up", upArrowKey, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(tka, "down", downArrowKey, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(tka, "shift", shiftKey, JComponent.WHEN_FOCUSED);
		// Ctrl+A is bound on key press, unlike the bindings above, whose last argument true makes
		// them fire on key release.
		table.registerKeyboardAction(tka, "ctrlA", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
	}

	/**
	 * Handler for receiving a table model swap
	 * 
	 * @see SwapActiveTableModelEvent
	 */
	public void tableChanged(TableModelEvent e) {
		// Ordinary data-change events are ignored; only a swap re-points this adapter at another
		// model.
		if((Object) e instanceof SwapActiveTableModelEvent){
			// The source is cast to the concrete TableSorter, so a swap from another TableSorterI
			// implementation throws ClassCastException.
			TableSorterI tableModel = (TableSorter) e.getSource();
			TableSorterI old = this.tableModel;
			if (tableModel == null) {
				throw new IllegalArgumentException("Cannot set a null TableModel");
			}
			// The identity check avoids registering twice when the same model is swapped in again.
			if (old != tableModel) {
				if (old != null) {
					// Detaching from the old model stops its later events from reaching this
					// adapter.
					old.removeTableModelListener(this);
				}
				this.tableModel = tableModel;
				this.tableModel.addTableModelListener(this);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pPoint = new Point(e.getX(), e.getY());
		// A right press on a row outside the snapshot collapses the selection to that row and arms
		// drag extension. A right press on a row inside the snapshot keeps the multi-row selection
		// for the popup.
		if(SwingUtilities.isRightMouseButton(e) && table.rowAtPoint(pPoint)>-1){
			if(selectedRows==null || ((selectedRows!=null && selectedRows.length <=0) || !isInSelectedRows(table.rowAtPoint(pPoint), selectedRows))){
				table.setRowSelectionInterval(table.rowAtPoint(pPoint), table.rowAtPoint(pPoint));
				this.mouseDrag=true;
			}
		}
		// A click below the last row stops any drag selection
		if(table.rowAtPoint(pPoint)>-1){
			TableColumnModel columnModel = table.getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			int column = table.convertColumnIndexToModel(viewColumn);
			// Uses the model column, so the check column is found even if the view columns are
			// reordered. Row selection is switched off after the check click, so the press does
			// not also change the highlighted rows.
			if(column==0 && choice!=LOCKED_DOWN){
				setVal(this.pPoint,SwingUtilities.isRightMouseButton(e));
				table.setRowSelectionAllowed(false);
				mouseDrag=false;
			} else {
				this.table.setRowSelectionAllowed(true);			
			}
		} else {
			this.mouseDrag=false;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		TableColumnModel columnModel = table.getColumnModel();
		// Uses pPoint rather than the release point, so a drag that ends in another column acts
		// according to the press column.
		int viewColumn = columnModel.getColumnIndexAtX(pPoint.x);
		int column = table.convertColumnIndexToModel(viewColumn);
		// A column of -1 (pointer outside every column) fails both tests; right clicks in the
		// check column are handled by setVal instead of a popup.
		if(column>0 && SwingUtilities.isRightMouseButton(e)) {	// right click					
			showPopup(e.getPoint(), this.popup);
		}
		if(column==0 && choice!=LOCKED_DOWN){	// click on the check column			
			int rowAt;
			// When sorted, the view row is mapped to a model index before the membership test.
			if(tableModel.isSorted()){
				rowAt = tableModel.getRowIndex(table.rowAtPoint(pPoint));
			} else {
				rowAt = table.rowAtPoint(pPoint);
			}
			// Only a click on one row of a multi-row snapshot restores that snapshot; any other
			// check click collapses to the clicked row.
			if(selectedRows!=null && isInSelectedRows(rowAt, selectedRows) && selectedRows.length > 1){
				table.setRowSelectionAllowed(true);
				// Contiguity test: for {3,4,5}, length-1 is 2 and 5-3 is 2, so a single interval
				// 3..5 is set; for {3,5,6}, 2 differs from 3, so rows are added one by one.
				if(selectedRows.length - 1 == selectedRows[selectedRows.length - 1] - selectedRows[0]){
					table.setRowSelectionInterval(selectedRows[0], selectedRows[selectedRows.length - 1]);
				} else if(!tableModel.isSorted()){ 
					for(int i=0; i<selectedRows.length; i++){
						table.addRowSelectionInterval(selectedRows[i], selectedRows[i]);
					}
				}else {
					// Each stored row is mapped back through rowOfIndex; a row that fails to map
					// is logged and skipped, so the rest are still reselected.
					for(int i=0; i<selectedRows.length; i++){
						try{
							table.addRowSelectionInterval(tableModel.rowOfIndex(selectedRows[i]), tableModel.rowOfIndex(selectedRows[i]));
						} catch(Exception ex){
							log.warn("Exception",ex);
						}
					}
				}
				selectedRows = table.getSelectedRows();
			} else {
				// Just the one row has been selected
				if(table.rowAtPoint(pPoint)>-1){
					table.setRowSelectionInterval(table.rowAtPoint(pPoint), table.rowAtPoint(pPoint));
				}
				selectedRows = table.getSelectedRows();
				// Highlights the check column of the single selected row.
				table.setColumnSelectionInterval(column, column);
			}
		}	else { 
			// Clicks outside the check column snapshot whatever the JTable itself selected.
			selectedRows = table.getSelectedRows();
		}
		table.repaint();		
	}

	/**
	 * Resets any selected rows/edge condition where records have been inserted/removed/swapped sets selected rows to null
	 */
	public void resetSelectedRows(){
		// After this call, the next check click applies only to the clicked row.
		this.selectedRows = null;

	}

	/**
	 * Method to show the popup menu with the select, exclude and deselect items enabled in 'popup'.
	 */
	public void showPopup(Point point, boolean[] popup) {
		// A new menu is built on every call, so enabled states reflect the tree and rows at that
		// moment.
		JPopupMenu filePopup = new JPopupMenu();
		if(popup[0]){
			JMenuItem selectMi = new JMenuItem(messages.getString("Select"), ImageCache.getIcon(ImageCache.INCLUDED_FILE)); 
			addSelectionMenuItemActionListener(selectMi, MouseSelectionAdapter.SELECT);
			filePopup.add(selectMi);
			// Assumes a non-null tree selection whose last component is a DirInfoLocal.
			if(choice==FILE_SELECT_PANEL){//disables selecting when the selected folder is excluded
				TreePath tp = tree.getSelectionPath();
				DirInfoLocal info = (DirInfoLocal)tp.getLastPathComponent();
				if(info.isExcluded()) selectMi.setEnabled(false);
			} else if(choice==LOCKED_DOWN){
				selectMi.setEnabled(false);
			}
		}
		if(popup[1]){
			JMenuItem excludeMi = new JMenuItem(messages.getString("Exclude"), ImageCache.getIcon(ImageCache.EXCLUDED_FILE)); 
			addSelectionMenuItemActionListener(excludeMi, MouseSelectionAdapter.EXCLUDE);
			filePopup.add(excludeMi);
			if(choice==LOCKED_DOWN){
				excludeMi.setEnabled(false);
			}
		}
		if(popup[2]){
			JMenuItem deselectMi = new JMenuItem(messages.getString("Deselect"), ImageCache.getIcon(ImageCache.FILE)); 
			addSelectionMenuItemActionListener(deselectMi, MouseSelectionAdapter.DESELECT);
			filePopup.add(deselectMi);
			if(choice==FILE_SELECT_PANEL){//checks whether the status of the folders is "Checked" or not.
				TreePath tp = tree.getSelectionPath();
				DirInfoLocal info = (DirInfoLocal)tp.getLastPathComponent();
				// Deselect is disabled when the folder is excluded or checked, or when any
				// selected row is filter-checked; the rows are read from tableModel using view
				// indices.
				if(info.isExcluded() || info.isChecked()) deselectMi.setEnabled(false);
				int[] rows = table.getSelectedRows();
				FileCheckData data = null;
				boolean filterChecked = false;
				for(int i=0; i<rows.length; i++){
					data = (FileCheckData)tableModel.get(rows[i]);
					if(data.isFilterChecked()) filterChecked = true;
				}
				if(filterChecked) deselectMi.setEnabled(false);
			} else if(choice==RESTORE_PANEL){
				TreePath tp = tree.getSelectionPath();
				// The restore tree may have no selection, in which case Deselect stays enabled.
				if(tp!=null){
					DefaultMutableTreeNode pn = (DefaultMutableTreeNode) tp.getLastPathComponent();
					RestoreNodeInfo parent = (RestoreNodeInfo) pn.getUserObject();
					if(parent!=null && parent.isChecked()) deselectMi.setEnabled(false);
				}
			} else if(choice==LOCKED_DOWN){
				deselectMi.setEnabled(false);
			}
		}
		// Shown at the release point in table coordinates.
		filePopup.show(table, point.x, point.y);

	}


	/**
	 * The parameter shadows the panel field choice; it holds an action code. The rows are read
	 * when the item is clicked, not when the menu is built.
	 */
	private void addSelectionMenuItemActionListener(JMenuItem menuItem, final int choice){
		menuItem.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						int[] r = table.getSelectedRows();
						for(int i=0;i<r.length; i++){
							tableModel.setValues(choice, r[i]);
						}
						table.repaint();
					}
				}
		);
	}
	
	/**
	 * Linear scan; returns false for an empty array.
	 */
	private boolean isInSelectedRows(int x, int[]y){
		for(int i=0; i<y.length; i++){
			if(x==y[i]) return true;
		}
		return false;
	}
	
	class MyMouseMotionAdapter extends MouseMotionAdapter{
		
		public void mouseMoved(MouseEvent e){
		}
		
		public void mouseDragged(MouseEvent e){
			// Extends the selection from the press row to the current row only while armed by a
			// right press, with the right button held and the pointer over a different, valid row.
			if(mouseDrag && table.rowAtPoint(new Point(e.getX(), e.getY())) != table.rowAtPoint(pPoint) && table.rowAtPoint(new Point(e.getX(), e.getY()))!=-1 && SwingUtilities.isRightMouseButton(e)){		
				table.setRowSelectionInterval(table.rowAtPoint(pPoint), table.rowAtPoint(new Point(e.getX(), e.getY())));
			}
		}
	}

	/* Applies a check-column click to the clicked row, or to all selected rows if it is one of them */
	private void setVal(Point pPoint, boolean rightMB){
		// choice => 0 - default foPanel, 1 - FileSelectPanel, 2 - Restore Panel, 4 - dummy window
		int r = table.rowAtPoint(pPoint);
		// When the clicked row is in the snapshot, the clicked row's state picks one action for
		// every snapshot row. Excluded gives SELECT on a left click and DESELECT on a right click;
		// checked gives DESELECT and EXCLUDE; unchecked gives SELECT and EXCLUDE.
		if(selectedRows!=null && isInSelectedRows(r, selectedRows)){
			// Every path that reaches the loop overwrites this value, because the final else
			// branch throws.
			int rowValue = 6;
			Object obj = tableModel.get(r);
			if(obj instanceof FileCheckData) {
				FileCheckData fcd = (FileCheckData)obj;
				if(fcd.isExcluded()){
					if(rightMB){
						rowValue = DESELECT;
					} else {
						rowValue = SELECT;
					}
				} else if(fcd.isChecked()){
					if(rightMB){
						rowValue=EXCLUDE;
					} else {
						rowValue = DESELECT;
					}
				} else {
					if(rightMB){
						rowValue=EXCLUDE;
					} else {
						rowValue = SELECT;
					}
				}
			} else if(obj instanceof CheckData) {
				CheckData cd = (CheckData)obj;
				if(cd.isExcluded()){
					if(rightMB){
						rowValue = DESELECT;
					} else {
						rowValue = SELECT;
					}
				} else if(cd.isChecked()){
					if(rightMB){
						rowValue=EXCLUDE;
					} else {
						rowValue = DESELECT;
					}
				} else {
					if(rightMB){
						rowValue=EXCLUDE;
					} else {
						rowValue = SELECT;
					}
				}
			} else {
				throw new RuntimeException("Unexpected value returned by getValueAt " + obj.toString());
			} 
			for(int i=0; i<selectedRows.length; i++){
				tableModel.setValues(rowValue, selectedRows[i]);
			}		
		} else if(r>-1){
			if(rightMB) {
				tableModel.setValueAt(1, r, 0);
			} else {
				tableModel.setValueAt(0, r, 0);
			}
		}
		table.repaint();
	}
		
	public class TableKeyboardActions implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			// Keys do nothing on a locked panel or an empty table.
			if(choice==LOCKED_DOWN || table.getModel().getRowCount()==0) return;
			String c = ae.getActionCommand();
			if(c.equals("space")) { 
				int[] r = table.getSelectedRows();
				if(r.length>0){
					// The first selected row decides for all selected rows. FileCheckData cycles
					// unchecked to SELECT, checked to EXCLUDE and excluded to DESELECT; plain
					// CheckData only toggles between SELECT and DESELECT.
					int rowValue=6;
					Object obj = tableModel.get(r[0]);
					if(obj instanceof FileCheckData) {
						FileCheckData fcd = (FileCheckData)obj;
						if(fcd.isExcluded()){
							rowValue = DESELECT;
						} else if(fcd.isChecked()){
							rowValue=EXCLUDE;
						} else {
							rowValue = SELECT;
						}
					} else if(obj instanceof CheckData) {
						CheckData cd = (CheckData)obj;
						if(cd.isChecked()){
							rowValue = DESELECT;
						} else {
							rowValue = SELECT;
						}
					} else {
						throw new RuntimeException("Unexpected value returned by getValueAt " + obj.toString());
					} 
					for(int i=0; i<r.length; i++){
						tableModel.setValues(rowValue, r[i]);
					}
					table.repaint();
				}
			} else if(c.equals("right")){
				// Each arrow binding fires on release and collapses the selection to
				// getSelectedRow, the lowest selected index, before refreshing the snapshot.
				table.setRowSelectionAllowed(true);
				table.setRowSelectionInterval(table.getSelectedRow(),table.getSelectedRow());
				table.repaint();
				selectedRows = table.getSelectedRows();
			} else if(c.equals("left")){
				table.setRowSelectionAllowed(true);
				table.setRowSelectionInterval(table.getSelectedRow(),table.getSelectedRow());
				table.repaint();
				selectedRows = table.getSelectedRows();
			} else if(c.equals("up")){
				table.setRowSelectionAllowed(true);
				//Due to the default behaviour of keyboard mapping for 'KeyEvent.VK_UP', we are 
				//forced to go thorugh the following lines of code
				table.setRowSelectionInterval(table.getSelectedRow(),table.getSelectedRow());
				table.repaint();
				selectedRows = table.getSelectedRows();
			} else if(c.equals("down")){
				table.setRowSelectionAllowed(true);
				//Due to the default behaviour of keyboard mapping for 'KeyEvent.VK_DOWN', we are 
				//forced to go thorugh the following lines of code
				table.setRowSelectionInterval(table.getSelectedRow(),table.getSelectedRow());
				table.repaint();
				selectedRows = table.getSelectedRows();
			} else if(c.equals("shift"))
			{
				selectedRows = table.getSelectedRows();
			} else if(c.equals("ctrlA"))
			{
				// Row selection must be on first, because a check click may have switched it off;
				// otherwise selectAll would not select whole rows.
				table.setRowSelectionAllowed(true);
				table.selectAll();
				selectedRows = table.getSelectedRows();
			}
		}
	}
}
