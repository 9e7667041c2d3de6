/*
 * Shows a sortable table of files with icon, name, size and modified columns and lets the user
 * include or exclude rows from a right-click menu. Files arrive through the embedded list model,
 * whose setFileList copies an iterator into the table model in groups. A selection change on a row
 * is pushed to the backup tree service. The same change also updates the list model's running file
 * count and total size, then fires its onChange callback. The table model is shared by the list
 * model, the tooltip listener, the sorter and the column setup.
 */
package com.jalvelio.agentconsole.sizecalc;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.gui.backupselectiontree.BackupTableSelectionAdapter;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.FileBean;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.beantable.BeanTable;
import com.jalvelio.agentframework.selection.beantable.BeanTableScrollPane;
import com.jalvelio.agentframework.selection.beantable.BeanTableSorter;
import com.jalvelio.agentframework.selection.beantable.FileBeanTableModel;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.JMenuBuilder;
import com.jalvelio.util.invoke.itql.Itq;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

/**
 * A JPanel with a BeanTable.
 * 
 */
class CalcSizeFileList extends JPanel {
    /**
     * Cap on loaded rows. It is checked against the running count after each group is read, and
     * the group that reaches it is dropped. Example: with 100 groups of 50, the count hits 5000 on
     * the 100th group, which breaks before adding it, so 4950 rows are loaded.
     */
    public static final int MAX_LIST_ITEM_COUNT = 5000;
    /**
     * Number of files passed to each addData call.
     */
    public static final int ITEM_PAGE_SIZE = 50;
    private final FileBeanTableModel<FileBean, FileBean> tableModel = new FileBeanTableModel<FileBean, FileBean>();
    /**
     * Writes straight into this panel's table model; getModel hands this single instance to
     * callers.
     */
    private final CalcSizeFileListModel listModel = new CalcSizeFileListModel() {
        @Override
        public void setFileList(final Iterator<? extends File> it) throws IndexException {
            int count = 0;
            // toArray into a FileBean array throws ArrayStoreException if the iterator yields a
            // File that is not a FileBean.
            for (final List<? extends File> lst : Itq.from(it).inGroupsOf(ITEM_PAGE_SIZE)) {
                count += lst.size();
                if (count >= MAX_LIST_ITEM_COUNT) {
                    break;
                }
                final FileBean[] arr = new FileBean[lst.size()];
                CalcSizeFileList.this.tableModel.addData(false, lst.toArray(arr));
            }
            // The closing call, with true and no rows, runs after a full pass, after the cap
            // break, and for an empty iterator.
            CalcSizeFileList.this.tableModel.addData(true, new FileBean[0]);
        }

        @Override
        public void fireTableDataChanged() {
            CalcSizeFileList.this.tableModel.fireTableDataChanged();
        }
    };

    public CalcSizeFileList() {
        super(new MigLayout("fill", "[fill]", "[fill]"));
        final BeanTableScrollPane<FileBean, FileBean> beanTableScrollPane = new BeanTableScrollPane<FileBean, FileBean>(
                FileBean.class);
        beanTableScrollPane.setBorder(null);
        beanTableScrollPane.getInsets().set(0, 0, 0, 0);
        this.add(beanTableScrollPane, "gap 0");
        final BeanTable<FileBean, FileBean> table = beanTableScrollPane.getTable();
        table.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                final Point p = new Point(e.getX(), e.getY());
                // rowAtPoint gives -1 below the last row, so the tooltip keeps its previous text
                // there.
                final int r = table.rowAtPoint(p);
                if (r > -1) {
                    table.setToolTipText(CalcSizeFileList.this.tableModel.get(r).getAbsolutePath());
                }
            }
        });

        // Columns must exist before the widths are read, because the loop below indexes
        // getPreferredColumnSizes once per column.
        this.addColumns();
        // Built only for its side effect on the table and model; the reference is not kept.
        new BeanTableSorter(table, this.tableModel);
        table.setModel(this.tableModel);
        table.setAutoCreateColumnsFromModel(true);
        final int[] widths = this.tableModel.getPreferredColumnSizes();
        for (int i = 0; i < this.tableModel.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        // Handles requests from both menu actions and the mouse adapter. A null requested
        // selection ends the whole request, not just the current item. Items are skipped when they
        // already hold the target state, when setSelection does not take, or when their
        // included-by-user state does not flip. Only flips change the totals: including a
        // 2048-byte file adds 1 to the count and 2048 to the size, and excluding it again reverses
        // both.
        final SelectRequestListenerI selectRequestListener = new SelectRequestListenerI() {
            @Override
            public void sendRequest(final SelectRequest request) {
                for (final Selectable item : request.getItems()) {
                    final Selection reqSel = request.getSelection().getSelection();
                    if (reqSel == null) {
                        return;
                    }
                    // Captured before setSelection so the flip check can compare the old and new
                    // states.
                    final boolean incBefore = item.getSelection() == Selection.INCLUDED_BY_USER;
                    if (reqSel == item.getSelection()) {
                        continue;
                    }
                    item.setSelection(reqSel);
                    if (item.getSelection() != reqSel) {
                        continue;
                    }
                    final boolean inc = item.getSelection() == Selection.INCLUDED_BY_USER;
                    if (incBefore == inc) {
                        continue;
                    }
                    try {
                        // The cast assumes every item is a FileBean. A ClassCastException, like
                        // any service failure, is shown in the error box, and the loop moves on to
                        // the next item.
                        final FileBean file = (FileBean) item;
                        Manager.getInstance().getCoreFactory().getBackupTreeService()
                                .setFileSelection(file, request.getSelection());
                        CalcSizeFileList.this.listModel.setFileCount(CalcSizeFileList.this.listModel.getFileCount()
                                + (inc ? 1 : -1));
                        final long i = file.length();
                        CalcSizeFileList.this.listModel.setTotSize(CalcSizeFileList.this.listModel.getTotSize()
                                + (inc ? i : -i));
                        // Fired once per changed item, not once per request.
                        CalcSizeFileList.this.listModel.fireOnChange();
                    } catch (final Exception e) {
                        Shortcuts.$errBox("Error: " + e.getMessage(), CalcSizeFileList.this);
                    }
                }
            }
        };
        // right-click menu                
        final JMenuBuilder<JPopupMenu> selectionMenu = JMenuBuilder.createPopup("");
        // Sends the selected rows through the same listener with user, persistent and included
        // flags. The request is built with a null selection and filled by setSelection.
        selectionMenu.addItem(new AbstractAction(Shortcuts.$S("Select"), ImageCache
                .getIcon(AppImage.INCLUDED_FILE)) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Selectable[] selectedItems = table.getSelectedItems();
                final SelectRequest selReq = new SelectRequest(this, selectedItems, null);
                selReq.setSelection(new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
                selectRequestListener.sendRequest(selReq);
            }
        });
        // Same as Select, but with the excluded flag.
        selectionMenu.addItem(new AbstractAction(Shortcuts.$S("Exclude"), ImageCache
                .getIcon(AppImage.EXCLUDED_FILE)) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Selectable[] selectedItems = table.getSelectedItems();
                final SelectRequest selReq = new SelectRequest(this, selectedItems, null);
                selReq.setSelection(new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED));
                selectRequestListener.sendRequest(selReq);
            }
        });
        // No tree is passed, so popup and selection requests come only from this table.
        table.addMouseListener(new BackupTableSelectionAdapter(table, selectionMenu, (DynamicTree) null,
                selectRequestListener));
    }

    private void addColumns() {
        this.tableModel.addColumn(FileBeanTableModel.createFileIconColumn());
        this.tableModel.addColumn(FileBeanTableModel.createFileNameColumn());
        this.tableModel.addColumn(FileBeanTableModel.createFileSizeColumn());
        this.tableModel.addColumn(FileBeanTableModel.createFileModifiedColumn());
    }

    public CalcSizeFileListModel getModel() {
        return this.listModel;
    }
}
