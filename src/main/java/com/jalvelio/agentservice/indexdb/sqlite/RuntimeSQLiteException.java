/*
 * Unchecked wrapper that carries a SQLiteException through code that cannot declare checked
 * exceptions; getCause returns it already typed.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.sqlite.SQLiteException;

class RuntimeSQLiteException extends RuntimeException {

    private static final long serialVersionUID = -6173533217658161330L;

    public RuntimeSQLiteException (SQLiteException cause) {
        super( cause );
    }

    @Override
    public SQLiteException getCause () {
        return (SQLiteException)super.getCause();
    }

}
