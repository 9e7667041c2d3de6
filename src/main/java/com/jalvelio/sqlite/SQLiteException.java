/*
 * Carries a failure from the SQLite layer as an IndexException, so code that catches that type
 * also catches this one.
 */
package com.jalvelio.sqlite;

import com.jalvelio.agentframework.index.IndexException;

/**
 * Failure reported by the SQLite database.
 */
public class SQLiteException extends IndexException {

    private static final long serialVersionUID = 4017283390622811705L;

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Exception cause) {
        super(message, cause);
    }
}
