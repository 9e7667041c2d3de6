/*
 * Exposes the new database of an IndexDatabase as a SelectionIndexSource. The backup set map and
 * active set index come from the IndexDatabase's new-database accessors, while directory and file
 * entries come from the selection view. It holds no state beyond those two references, so results
 * reflect whatever both objects hold at call time.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.SelectedDirectoryId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.SelectionIndexSource;

class Sqlite2NewIndexSource implements SelectionIndexSource {

  private final IndexDatabase db;
  private final Sqlite2SelectionView selectionIndexDatabase;

  public Sqlite2NewIndexSource(IndexDatabase db, Sqlite2SelectionView selectionIndexDatabase) {
    this.db = db;
    this.selectionIndexDatabase = selectionIndexDatabase;
  }

  @Override
  public int[] getBackupSetMap() {
    return db.getNewDatabaseBackupSetMap();
  }

  @Override
  public int getActiveBackupSetIndex() {
    return db.getNewDatabaseActiveBackupSetIndex();
  }

  @Override
  public IndexIterator<DirectoryIndexEntry<SelectedDirectoryId>> getSortedDirectoryEntries()
      throws IndexException {
    return selectionIndexDatabase.getSortedDirectoryEntries();
  }

  @Override
  public IndexIterator<FileIndexEntry<SelectedItemId>> getSortedFileEntries(SelectedDirectoryId dirId)
      throws IndexException {
    return selectionIndexDatabase.getSortedFileEntries(dirId);
  }
}
