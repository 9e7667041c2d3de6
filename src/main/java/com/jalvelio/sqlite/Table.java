package com.jalvelio.sqlite;

/**
 * A table of a database, created from its {@link TableSchema}.
 */
public class Table extends Entity {
    private final TableSchema schema;

    public Table(Database db, TableSchema schema) {
        super(db, "table", schema.getName());
        this.schema = schema;
    }

    @Override
    protected String createSql() {
        return "create table " + getName() + " " + schema.getDefinition();
    }

    public Index createIndexObject(String indexName, String columns) {
        return new Index(db, this, indexName, columns);
    }

    public void deleteFromWhere(CharSequence whereClause) throws SQLiteException {
        db.exec("delete from " + getName() + " where " + whereClause);
    }

    /** Inserts a row given as the text of a values list; an already present row is kept. */
    public void insertOrIgnore(CharSequence values) throws SQLiteException {
        db.exec("insert or ignore into " + getName() + " values(" + values + ")");
    }

    public void insertOrIgnore(String valuesFormat, Object... args) throws SQLiteException {
        insertOrIgnore(String.format(valuesFormat, args));
    }

    public void insertOrReplace(String valuesFormat, Object... args) throws SQLiteException {
        db.exec("insert or replace into " + getName() + " values(" + String.format(valuesFormat, args) + ")");
    }
}
