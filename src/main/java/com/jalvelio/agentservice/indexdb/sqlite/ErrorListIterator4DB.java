/*
 * Steps through a query's result rows and remembers the first column of the most recently returned
 * row, which getHash exposes.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backup.tx.ErrorListIteratorI;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;

class ErrorListIterator4DB extends Sqlite2Iterator implements
        ErrorListIteratorI {

    private String hash;

    public ErrorListIterator4DB ( Database database, String query )
            throws SQLiteException {
        super( database, query );
    }

    @Override
    public String getHash () {
        return hash;
    }

    @Override
    public String[] next () {

        String[] currentRow = super.next();

        // getHash returns null until next has been called at least once.
        hash = currentRow[0];

        return currentRow;

    }

}
