/*
 * Loads the active rows of the backupsetlist table into a BackupSetListModel. The model maps each
 * backup set id to its optional last backup date and names the selected set. load parses each
 * row's ROWID, guid, name, selected flag and last backup time. It then rejects data with no
 * default set or no selected set, so callers get a consistent model, absent for no rows, or an
 * exception.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.sqlite.Database;
import com.google.common.base.Optional;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class Sqlite2BackupSetListView {

  private final static Logger log4j = Logger.getLogger(Sqlite2BackupSetListView.class);
  private final Database db;

  public Sqlite2BackupSetListView(Database db) {
    this.db = db;
  }

  public Optional<BackupSetListModel> load() throws IndexException {
    log4j.debug("Loading backup set info.");
    List<String[]> data = db.exec(
        "select ROWID, guid, setname, selected, last_backup_time from backupsetlist where active <> 0");
    // Having no active rows is not an error here; it yields absent, which
    // Sqlite2IndexModelProvider turns into an empty map.
    if (data == null || data.size() == 0) {
      return Optional.absent();
    }

    Map<BackupSetId, Optional<Date>> backupSetMap = new HashMap<>();
    BackupSetId active = null;
    boolean defaultFound = false;
    for (String[] row : data) {
      // Five columns are read below, so shorter rows are rejected before any indexing.
      if (row.length < 5) {
        throw new IllegalStateException("Query returned less than 4 columns");
      }
      if (row[1] == null) {
        throw new IllegalArgumentException("Active backup set not set or guid is invalid");
      }
      // ROWID becomes the numeric part of the BackupSetId, next to the guid and name. Bad numbers
      // or guids throw NumberFormatException or IllegalArgumentException, which are not caught
      // here.
      int num = Integer.parseInt(row[0]);
      UUID guid = UUID.fromString(row[1]);
      final String name = row[2];
      int selected = Integer.parseInt(row[3]);
      BackupSetId set = new BackupSetId(guid, num, name);
      // A blank value or the literal text NULL counts as no backup yet. Any other text is read as
      // epoch milliseconds, for example "1500000000000".
      Optional<Date> lastBackupDate =
          StringUtils.hasText(row[4]) && row[4].equalsIgnoreCase("NULL") == false
              ? Optional.of(new Date(Long.parseLong(row[4]))) : Optional.absent();
      backupSetMap.put(set, lastBackupDate);
      if (set.isDefaultBackupSet()) {
        defaultFound = true;
      }
      // The first selected row becomes the active set; any later selected rows are only logged.
      if (selected != 0) {
        if (active == null) {
          active = set;
        } else {
          log4j.warn("More than one backup set is marked as selected in database");
        }
      }
    }
    if (backupSetMap.size() == 0) {
      throw new IndexException("No backup set found in database");
    }
    if (!defaultFound) {
      throw new IndexException("No default backup set found in database");
    }
    if (active == null) {
      throw new IndexException("No backup set is marked as selected in database");
    }
    return Optional.of(new BackupSetListModel(active, backupSetMap));
  }
}
