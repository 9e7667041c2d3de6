package com.jalvelio.sqlite;

/**
 * Name and column definition of a table, e.g. {@code new TableSchema("t", "(a int, b varchar(10))")}.
 */
public class TableSchema {
    private final String name;
    private final String definition;

    public TableSchema(String name, String definition) {
        this.name = name;
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public String getDefinition() {
        return definition;
    }
}
