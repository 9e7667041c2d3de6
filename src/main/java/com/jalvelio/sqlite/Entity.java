package com.jalvelio.sqlite;

import org.apache.log4j.Logger;

/**
 * A named schema object (table or index) of a database.
 */
public abstract class Entity {
    private static final Logger log4j = Logger.getLogger(Entity.class);

    protected final Database db;
    private final String type;
    private final String name;

    protected Entity(Database db, String type, String name) {
        this.db = db;
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The statement that creates the entity. */
    protected abstract String createSql();

    public boolean exists() throws SQLiteException {
        return db.execRow("select name from sqlite_master where type = '%s' and name = '%s'", type,
                Database.encodeString(name)) != null;
    }

    public void create() throws SQLiteException {
        db.exec(createSql());
    }

    public void drop() throws SQLiteException {
        db.exec("drop " + type + " " + name);
    }

    /** Drops the entity if it exists; a failure is only logged. */
    public void dropSafely() {
        try {
            if (exists()) {
                drop();
            }
        } catch (SQLiteException e) {
            log4j.warn("Could not drop " + type + " " + name, e);
        }
    }

    public void ensurePresent() throws SQLiteException {
        if (!exists()) {
            create();
        }
    }
}
