/*
 * Wraps another string-array index iterator and passes close, hasNext and remove straight through
 * to it. Only next changes data: it replaces the first column of each row with the result of
 * Database.decodeString before returning the row.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.sqlite.Database;

class DecodeAbsoluteFileNameIndexIterator implements
        IndexIterator<String[]> {

    private final IndexIterator<String[]> iterator;

    DecodeAbsoluteFileNameIndexIterator (IndexIterator<String[]> iterator) {
        this.iterator = iterator;
    }

    @Override
    public void close () throws IndexException {
        this.iterator.close();
    }

    @Override
    public boolean hasNext () {
        return this.iterator.hasNext();
    }

    @Override
    public String[] next () {
        String[] result = this.iterator.next();
        // The row array returned by the wrapped iterator is modified in place, not copied.
        result[0] = Database.decodeString(result[0]);
        return result;
    }

    @Override
    public void remove () {
        this.iterator.remove();
    }

}
