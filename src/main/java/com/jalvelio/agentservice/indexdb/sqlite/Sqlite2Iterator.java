/*
 * Wraps the step-wise result of a SQL query as an iterator of row arrays, forwarding hasNext, next
 * and close to the iterator from Database.execStep. The query starts when the object is
 * constructed, and removal is not supported.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.invoke.itql.NoRemoveIterator;

class Sqlite2Iterator extends NoRemoveIterator<String[]> implements IndexIteratorI<String[]> {

  private final IndexIterator<String[]> dit;

  public Sqlite2Iterator(Database database, String query) throws SQLiteException {
    dit = database.execStep(query);
  }

  @Override
  public void close() throws IndexException {
    dit.close();
  }

  @Override
  public boolean hasNext() {
    return dit.hasNext();
  }

  @Override
  public String[] next() {
    return dit.next();
  }
}
