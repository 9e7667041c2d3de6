/*
 * Immutable value that pairs one backup index with a backup set id and the selection model to
 * apply to it; the constructor rejects null for any of the three with a NullPointerException.
 * Whether the plan is a snapshot and its date are both read from the index info rather than stored
 * separately.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;

import java.util.Date;

public class RestorePlan {

  private final IndexInfo indexInfo;
  private final BackupSetId backupSetId;
  private final SelectionModel selectionModel;

  /**
   * constructor.
   *
   * @param indexInfo index info
   * @param backupSetId backup set id
   * @param selectionModel selection model
   */
  public RestorePlan(
      final IndexInfo indexInfo,
      final BackupSetId backupSetId,
      final SelectionModel selectionModel) {
    super();
    Preconditions.checkNotNull(indexInfo,"indexInfo");
    Preconditions.checkNotNull(backupSetId,"backupSetId");
    Preconditions.checkNotNull(selectionModel,"selectionModel");
    this.indexInfo = indexInfo;
    this.backupSetId = backupSetId;
    this.selectionModel = selectionModel;
  }

  public IndexInfo getIndexInfo() {
    return this.indexInfo;
  }

  /**
   * An encrypted index is what marks a plan as a snapshot; the build task uses this to decide
   * whether to decrypt the index and whether to restore from a snapshot dump.
   */
  public boolean isSnapshot() {
    return indexInfo.isEncrypted();
  }

  public BackupSetId getBackupSetId() {
    return this.backupSetId;
  }

  public SelectionModel getSelectionModel() {
    return this.selectionModel;
  }

  public Date getDate() {
    return indexInfo.getDate();
  }
}
