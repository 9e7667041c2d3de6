package com.jalvelio.sqlite;

/**
 * An index over one or more columns (comma separated) of a table.
 */
public class Index extends Entity {
    private final Table table;
    private final String columns;

    Index(Database db, Table table, String name, String columns) {
        super(db, "index", name);
        this.table = table;
        this.columns = columns;
    }

    @Override
    protected String createSql() {
        return "create index " + getName() + " on " + table.getName() + " (" + columns + ")";
    }
}
