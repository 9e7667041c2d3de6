/*
 * Opens index database files on demand for two short checks, and builds IndexDatabase models from
 * the injected application files, settings and stream provider. checkIndexVersion and
 * listBackupSets each open their own Database on the given path and close it in a finally block,
 * so no connection is held between calls. Errors are logged and reported as false or an empty map
 * rather than thrown.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModelProvider;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class Sqlite2IndexModelProvider implements IndexModelProvider {
  private final static Logger log = Logger.getLogger(Sqlite2IndexModelProvider.class);

  private final ApplicationFiles applicationFiles;
  private final DecoupledStreamProvider decoupledStreamProvider;
  private final IndexDatabaseSettings indexDatabaseSettings;

  public Sqlite2IndexModelProvider(ApplicationFiles applicationFiles,
      IndexDatabaseSettings indexDatabaseSettings,
      DecoupledStreamProvider decoupledStreamProvider) {
    this.applicationFiles = applicationFiles;
    this.decoupledStreamProvider = decoupledStreamProvider;
    this.indexDatabaseSettings = indexDatabaseSettings;
  }

  /** CAUTION : BLOCKING I/O CALL, do not call from a high priority thread */
  boolean checkIndexVersion(String absolutePath) {
    Database db = null;
    try {
      db = new Database();
      db.open(absolutePath);
      Sqlite2BackupPropertiesView backupPropertiesView = new Sqlite2BackupPropertiesView(db);
      IndexDbSchemaVersion schemaVersion = backupPropertiesView.getSchemaVersion();
      log.info(absolutePath + " schema version " + schemaVersion);
      return IndexDatabase.VERSION.equals(schemaVersion);
    } catch (SQLiteException e) {
      log.error("Failed to determine database schema version", e);
      return false;
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }
  @Override
  public IndexDatabase getIndexModel() {
    return new IndexDatabase(applicationFiles, decoupledStreamProvider,
        indexDatabaseSettings);
  }

  /**
   * Returns each active backup set with its optional last backup date. The map is empty when the
   * table has no active rows or when load fails validation with an IndexException.
   */
  public Map<BackupSetId, Optional<Date>> listBackupSets(String absolutePath) {
    Database db = null;
    try {
      db = new Database();
      db.open(absolutePath);
      Sqlite2BackupSetListView backupSetListView = new Sqlite2BackupSetListView(db);
      Optional<BackupSetListModel> model = backupSetListView.load();
      if (model.isPresent()) {
        return model.get().getLastBackupDates();
      }
      return Collections.emptyMap();
    } catch (IndexException e) {
      log.error("Failed to load backup set model", e);
      return Collections.emptyMap();
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }
}
