/*
 * Supplies the cell values and check-state handling for a search results table whose rows are
 * SearchTableModelItem objects. Columns 0 to 6 show the icon, parent path, display name, length,
 * modification date, extension and backup date. setValueAt, setValues and setMultiValues change
 * row check states, and each refreshes column 0 so the row's icon repaints.
 */
package com.jalvelio.agentconsole.search;

import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.util.gui.filetable.FileTableColumnModel;
import com.jalvelio.util.gui.filetable.FileTableModel;

import java.text.NumberFormat;
import java.util.Date;

/**
 * Table model for the search results table
 * 
 */
class SearchTableModel extends FileTableModel {

    /**
     * Fallback shown in column 6 when an entry's own backup date is the epoch.
     */
    private final Date lastBackupDate;

    public SearchTableModel(Date lastBackupDate) {
        this.lastBackupDate = lastBackupDate;
    }

    long val;
    NumberFormat numf = NumberFormat.getInstance();

    protected FileTableColumnModel createColumnModel() {
        return new SearchTableColumnModel();
    }

    /**
     * The cast only succeeds while columnModel holds a SearchTableColumnModel.
     */
    public SearchTableColumnModel getSearchColumnModel() {
        return (SearchTableColumnModel) columnModel;
    }

    public Object getValueAt(int row, int col) {
        SearchTableModelItem item = (SearchTableModelItem) data.get(row);

        switch (col) {
            case 0:
                return item.getIcon();
            case 1:
                String s = item.getPath();
                // For plugin paths, the second element returned by splitPluginPath is shown
                // instead of the raw path.
                if (PluginUtil.isPluginPath(s)) {
                    String[] strs = PluginUtil.splitPluginPath(s);
                    return strs[1]; 
                }
                return s;
            case 2:
                return item.getDisplayName();
            case 3:
                return item.getLength();
            case 4:
                return item.getDate();
            case 5:
                final String name = item.getName();
                // Extension is the text after the last dot: "a.tar.gz" gives "gz", "README" gives
                // "", and "file." gives "" because split drops trailing empty strings.
                String[] nameSplit = name.split("\\.");
                if (nameSplit.length > 1) {
                    return nameSplit[nameSplit.length-1]; 
                } else {
                    return "";
                }
            case 6:
                RestoreSetEntry entry = item.getRestoreSetEntry();
                // A backup time of 0 ms is treated as having no date of its own.
                if (entry.getBackupDate().getTime() == 0L) {
                    return lastBackupDate;
                }
                return entry.getBackupDate();
        }
        return null;
    }

    /**
     * The value and column are ignored, so every call flips the row's check state.
     */
    public void setValueAt(int val, int row, int col) {
        SearchTableModelItem item = (SearchTableModelItem) data.get(row);
        item.toggle();
        fireTableCellUpdated(row, 0);
    }

    public int getValue(int row, int col) {
        SearchTableModelItem item = (SearchTableModelItem) data.get(row);
        // Reports 0 for a checked row and 1 for an unchecked one.
        if (item.isChecked()) {
            return 0;
        }
        return 1;
    }

    /**
     * Copies the clicked row's state to the other selected rows. For example, if rows {2,5,7} are
     * selected and row 5 is checked, rows 2 and 7 become checked, and row 5 itself is skipped.
     */
    public void setMultiValues(int button, int row, int rows[]) {
        SearchTableModelItem item = (SearchTableModelItem) data.get(row);

        if (item.isChecked()) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != row) {
                    setValues(1, rows[i]);
                }
            }
        } else {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != row) {
                    setValues(0, rows[i]);
                }
            }
        }
    }

    /**
     * Choice 1 makes the row checked, 0 and 3 make it unchecked, and any other value leaves it
     * alone. Column 0 is refreshed even when nothing changed.
     */
    public void setValues(int choice, int row) {

        SearchTableModelItem item = (SearchTableModelItem) data.get(row);

        switch (choice) {
            case 1:
                if (!item.isChecked()) {
                    item.toggle();
                }
                break;
            case 0:
                if (item.isChecked()) {
                    item.toggle();
                }
                break;
            case 3:
                if (item.isChecked()) {
                    item.toggle();
                }
                break;
            default:
                break;
        }
        fireTableCellUpdated(row, 0);
    }

    public String getAnnotation() {
        return "Search Table";
    }
}
