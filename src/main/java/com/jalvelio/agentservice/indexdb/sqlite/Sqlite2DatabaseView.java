/*
 * Base class for a named group of SQLite tables and indexes that subclasses describe through
 * getTables and getIndexes. createTables and createIndexes ensure each entity is present, and
 * dropEntities removes indexes before tables. A tri-state indexesExist flag, null until either
 * index method completes, serves two purposes. It lets createIndexes skip work after a successful
 * create and dropIndexes skip work after a drop by this same instance.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.sqlite.Entity;
import com.jalvelio.sqlite.Index;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.sqlite.Table;

import org.apache.log4j.Logger;

abstract class Sqlite2DatabaseView {

  private final static Logger log = Logger.getLogger(Sqlite2SelectionView.class);
  private final String viewName;
  /**
   * null means unknown, true follows createIndexes, and false follows dropIndexes. The state
   * belongs to this instance only, so index changes made through other objects are not seen.
   */
  private Boolean indexesExist;

  protected Sqlite2DatabaseView(String viewName) {
    this.viewName = viewName;
  }

  protected abstract Iterable<Table> getTables();

  protected abstract Iterable<Index> getIndexes();

  void createTables() throws SQLiteException {
    if (log.isDebugEnabled()) {
      log.debug("Create " + viewName + " tables - started");
    }
    createEntities(getTables());
    if (log.isDebugEnabled()) {
      log.debug("Create " + viewName + " tables - complete");
    }
  }

  /**
   * Subclasses call this before every read, so after the first success it returns at once. If
   * ensurePresent throws partway, the flag stays as it was and the next call retries every index.
   */
  void createIndexes() throws SQLiteException {
    if (indexesExist != null && indexesExist == true) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Create " + viewName + " indexes - started");
    }

    createEntities(getIndexes());

    if (log.isDebugEnabled()) {
      log.debug("Create " + viewName + " indexes - complete");
    }

    indexesExist = true;
  }

  private void createEntities(Iterable<? extends Entity> entities) throws SQLiteException {
    for (Entity entity : entities) {
      entity.ensurePresent();
    }
  }

  void dropEntities() throws SQLiteException {
    // Indexes go first, and the flag is set to false so a later createIndexes builds them again.
    dropIndexes();
    dropTables();
  }

  void dropIndexes() throws SQLiteException {
    // Skips only after a known drop; when the state is unknown (null) it still drops, using
    // dropSafely on each index.
    if (indexesExist != null && indexesExist == false) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Drop " + viewName + " indexes - started");
    }
    dropEntities(getIndexes());

    if (log.isDebugEnabled()) {
      log.debug("Drop " + viewName + " indexes - completed");
    }
    indexesExist = false;
  }

  void dropTables() throws SQLiteException {
    if (log.isDebugEnabled()) {
      log.debug("Drop " + viewName + " tables - started");
    }
    dropEntities(getTables());
    if (log.isDebugEnabled()) {
      log.debug("Drop " + viewName + " tables - completed");
    }
  }

  private void dropEntities(Iterable<? extends Entity> entities) throws SQLiteException {
    for (Entity entity : entities) {
      entity.dropSafely();
    }
  }
}
