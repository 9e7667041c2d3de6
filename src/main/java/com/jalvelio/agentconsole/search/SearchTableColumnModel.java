/*
 * Defines the search result table's columns. The constructor passes the base file-table model the
 * indexes of the check, name, size, date and type columns from the shared constants. addColumns
 * adds a folder column and a backup date column after the base columns and keeps references to
 * both. SearchDialog uses these references to set widths and renderers.
 */
package com.jalvelio.agentconsole.search;

import com.jalvelio.util.gui.filetable.FileTableColumnModel;

import java.util.Date;

import javax.swing.table.TableColumn;

class SearchTableColumnModel extends FileTableColumnModel {

    protected TableColumn   pathColumn;
    protected TableColumn   backupDateColumn;

    public SearchTableColumnModel() {
        super(SearchGuiSharedConstants.CHECK_COLUMN, SearchGuiSharedConstants.NAME_COLUMN,
                SearchGuiSharedConstants.SIZE_COLUMN, SearchGuiSharedConstants.DATE_COLUMN,
                getFileTypeColIndex(SearchGuiSharedConstants.TYPE_COLUMN));
    }

    /**
     * Add columns to the model.
     */
    @Override
    protected void addColumns() {
        super.addColumns();

        pathColumn       = addColumn(SearchGuiSharedConstants.PATH_COLUMN, messages.getString("Folder"),
                String.class);
        backupDateColumn = addColumn(SearchGuiSharedConstants.BACKUP_DATE_COLUMN,
                messages.getString("Backup_Date"), Date.class);
    }

    public TableColumn getPathColumn() {
        return pathColumn;
    }

    public TableColumn getBackupDateColumn() {
        return backupDateColumn;
    }
}
