/*
 * Adapts the SQLite index databases to ArchiveIndexStore. It locates the current index file and
 * archived ones by date, chooses between retrieving a local index and downloading one, and builds
 * new archive databases from index entries. The current index is the OLD_INDEX_DATABASE file,
 * whose latest dated backup set comes from Sqlite2BackupInfoLookup. Archives are named through
 * IndexDatabase.getArchiveName from a time in milliseconds, and lookups open database files
 * directly, so several methods block on disk I/O.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.DatedIndexDbInfo;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.LastIndexInfo;
import com.jalvelio.agentframework.index.restore.ArchiveIndexStore;
import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.storedbackups.DownloadBackupIndexTask;
import com.jalvelio.agentservice.storedbackups.RetrieveBackupIndexTask;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

public class Sqlite2IndexStore implements ArchiveIndexStore {

  private final ApplicationFiles applicationFiles;
  private final BackupSetManagerI backupSetManager;
  private final DecoupledStreamProvider decoupledStreamProvider;
  private final Sqlite2IndexModelProvider databaseProvider;
  private final Sqlite2BackupInfoLookup backupInfoLookup;

  public Sqlite2IndexStore(ApplicationFiles applicationFiles,
      BackupSetManagerI backupSetManager, DecoupledStreamProvider decoupledStreamProvider,
      Sqlite2IndexModelProvider indexModelProvider) {

    this.applicationFiles = applicationFiles;
    this.backupSetManager = backupSetManager;
    this.decoupledStreamProvider = decoupledStreamProvider;
    this.databaseProvider = indexModelProvider;
    // The lookup shares the same provider, so version checks here and inside the lookup follow one
    // rule.
    this.backupInfoLookup = new Sqlite2BackupInfoLookup(databaseProvider);
  }

  /**
   * WARNING: potentially blocking I/O call
   */
  public Optional<LastIndexInfo> getLastIndex() {
    File file = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);
    Optional<Sqlite2BackupInfoLookup.BackupInfo> backupInfoOptional = backupInfoLookup.getBackupInfo(file);
    if (backupInfoOptional.isPresent() == false) {
      return Optional.absent();
    }
    Sqlite2BackupInfoLookup.BackupInfo backupInfo = backupInfoOptional.get();
    return Optional.of(
        new LastIndexInfo(backupInfo.getId(), new DatedIndexDbInfo(file, backupInfo.getDate(), this)));
  }

  /**
   * The current index is returned only when its last backup date equals the requested date to the
   * millisecond. Any other date gets the archive file named for that time, whether or not the file
   * exists.
   */
  public IndexInfo getIndex(Date date) {
    Optional<LastIndexInfo> lastIndex = getLastIndex();
    if (lastIndex.isPresent()) {
      IndexInfo index = lastIndex.get().getInfo();
      if (index.getDate().equals(date)) {
        return index;
      }
    }
    File file = new File(IndexDatabase.getArchiveName(applicationFiles, date.getTime()));
    return new DatedIndexDbInfo(file, date, this);
  }

  /**
   * WARNING: potentially blocking I/O call
   */
  @Override
  public Task createRetrieveOrDownloadIndexTask(Date date) {
    IndexInfo index = getIndex(date);
    // A local index is reused only when it exists and has the current schema version; a missing or
    // outdated one is downloaded instead.
    if (index.exists() && databaseProvider.checkIndexVersion(index.getAbsolutePath())) {
      return new RetrieveBackupIndexTask(backupSetManager, decoupledStreamProvider, index);
    } else {
      return new DownloadBackupIndexTask(backupSetManager, decoupledStreamProvider, index);
    }
  }

  /**
   * Opens a fresh model on the named database and runs the operation. The model is closed even
   * when the operation throws.
   */
  public void performOnNamedIndex(final String name,
      final Operation<IndexStateRestore> operation)
      throws IndexException {

    final IndexDatabase indexModel = databaseProvider.getIndexModel();

    indexModel.open(name);
    try {
      operation.perform(indexModel);
    } finally {
      indexModel.close();
    }
  }

  /**
   * Writes a new archive database named for the date and fills it through migrateIndexFile,
   * returning that method's response.
   */
  @Override
  public String createIndex(long date, BackupSetId[] backupSets, BackupSetId activeBackupSet,
      Iterator<IndexRowEntryI> indexEntries, Logger logger)
      throws IndexException, IOException, InterruptedException {
    String response = null;
    String archiveName = IndexDatabase.getArchiveName(applicationFiles, date);
    IndexDatabase model = databaseProvider.getIndexModel();
    model.setLogger(logger);
    try {
      model.openNew(archiveName);
      response = model.migrateIndexFile(backupSets,activeBackupSet, indexEntries, date);
      logger.prlog(Shortcuts.$L("A_B_C_Completing_conversion_process"));
    } finally {
      // close and shutdown also run after a failure, so the model is released before the exception
      // propagates; in that case no response is returned.
      model.close();
      model.shutdown();
    }
    return response;
  }
}
