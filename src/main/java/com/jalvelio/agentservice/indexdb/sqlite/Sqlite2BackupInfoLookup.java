/*
 * Finds the most recent dated backup set recorded in an index database file, but only when the
 * file exists and its schema version matches the current one. getBackupInfo goes through the
 * provider twice. The first call checks the version, and the second lists the backup sets with
 * their optional last backup dates. The map is then reduced to the single entry with the latest
 * date, returned as a BackupInfo.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class Sqlite2BackupInfoLookup {

  private final Sqlite2IndexModelProvider databaseProvider;

  /**
   * Immutable pair of a backup set id and its last backup date, as returned by getBackupInfo.
   */
  public static class BackupInfo {
    private BackupSetId id;
    private Date date;

    public BackupInfo(BackupSetId id, Date date) {
      this.id = id;
      this.date = date;
    }

    public BackupSetId getId() {
      return id;
    }

    public Date getDate() {
      return date;
    }
  }

  public Sqlite2BackupInfoLookup(Sqlite2IndexModelProvider databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  /**
   * Returns absent when the file is missing, the version check fails, or no backup set has a date.
   * Example: set A at 1000 ms, set B with no date and set C at 3000 ms give C with 3000. Because
   * the comparison is strict, equal times keep whichever entry the map iterates first.
   */
  public Optional<BackupInfo> getBackupInfo(File file) {

    if (file.exists() == false) {
      return Optional.absent();
    }

    boolean indexUpgraded = databaseProvider.checkIndexVersion(file.getAbsolutePath());
    if (indexUpgraded == false) {
      return Optional.absent();
    }

    Map<BackupSetId, Optional<Date>> backupSets =
        databaseProvider.listBackupSets(file.getAbsolutePath());
    Optional<Date> lastDate = Optional.absent();
    Optional<BackupSetId> lastId = Optional.absent();
    for (Map.Entry<BackupSetId, Optional<Date>> entry : backupSets.entrySet()) {
      // Undated entries are skipped, so a set that was never backed up cannot be chosen.
      if (entry.getValue().isPresent() == false) {
        continue;
      }
      BackupSetId id = entry.getKey();
      Date date = entry.getValue().get();
      if (lastDate.isPresent() == false) {
        lastId = Optional.of(id);
        lastDate = Optional.of(date);
        continue;
      }
      if (date.getTime() > lastDate.get().getTime()) {
        lastId = Optional.of(id);
        lastDate = Optional.of(date);
      }
    }
    if (lastDate.isPresent() == false) {
      return Optional.absent();
    }
    return Optional.of(new BackupInfo(lastId.get(), lastDate.get()));
  }
}
