/*
 * Column indexes for the search result table, passed to the base column model and used when adding
 * columns.
 */
package com.jalvelio.agentconsole.search;

class SearchGuiSharedConstants {
    static final int CHECK_COLUMN = 0;
    static final int PATH_COLUMN = 1;
    static final int NAME_COLUMN = 2;
    static final int SIZE_COLUMN = 3;
    static final int DATE_COLUMN = 4;
    static final int TYPE_COLUMN = 5;
    static final int BACKUP_DATE_COLUMN = 6;
}
