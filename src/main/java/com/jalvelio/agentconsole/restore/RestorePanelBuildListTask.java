/*
 * Builds a RestoreSet in the background from what the user has selected in the restore panel.
 * doTask first picks the first backup node whose selection model has inclusion roots and records a
 * RestorePlan for that node's index file and date. It then streams that index, decrypting it when
 * the plan is a snapshot and filtering it to the active backup set. It sorts the entries the
 * selection model does not reject into directory and item lists, which feed a RestoreSetBuilder
 * through either a snapshot dump or the plan's date. Both getters stay absent when nothing is
 * selected or the read is interrupted; a failed read also leaves the restore set absent.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.SnapshotIndexInfo;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreSetBuilder;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.GenericTask;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestorePanelBuildListTask implements GenericTask {

  private static final Logger log = LoggerFactory.getLogger(RestorePanelImpl.class);

  private final RestorePanel restorePanel;
  private final BackupSetManagerI backupSetManager;
  private final TreePathFactory treePathFactory;
  private final DecoupledStreamProvider decoupledStreamProvider;

  /**
   * Both results stay absent until doTask succeeds in producing them, so they should only be read
   * after the task has finished.
   */
  private Optional<RestorePlan> restorePlan = Optional.absent();
  private Optional<RestoreSet> restoreSet = Optional.absent();

  public RestorePanelBuildListTask(
      RestorePanel restorePanel,
      BackupSetManagerI backupSetManager,
      TreePathFactory treePathFactory,
      DecoupledStreamProvider decoupledStreamProvider) {
    this.restorePanel = restorePanel;
    this.backupSetManager = backupSetManager;
    this.treePathFactory = treePathFactory;
    this.decoupledStreamProvider = decoupledStreamProvider;
  }

  @Override
  public int getTaskProgressValue() {
    // Progress is fixed at 0 of 100, so getTaskProgressPercentageComplete always reports 0.
    return 0;
  }

  @Override
  public int getTaskProgressMax() {
    return 100;
  }

  @Override
  public String getTaskMessage() {
    return "Building restore plan";
  }

  public float getTaskProgressPercentageComplete() {
    final int max = getTaskProgressMax();
    // The zero check avoids a division by zero; with the fixed values 0 and 100 the result is 100
    // * 0 / 100 = 0F.
    return max == 0 ? 0F : 100F * getTaskProgressValue() / max;
  }

  public void cancelTask() {}

  public Optional<RestorePlan> getRestorePlan() {
    return restorePlan;
  }

  public Optional<RestoreSet> getRestoreSet() {
    return restoreSet;
  }

  private void buildRestorePlan() throws InterruptedException {
    // Only the first backup node with inclusion roots becomes the plan, because the loop returns
    // as soon as it builds one.
    for (Iterator<DefaultMutableTreeNode> iterator = restorePanel.backupNodesIterator(); iterator.hasNext();) {
      DefaultMutableTreeNode node = iterator.next() ;
      SelectionModel model = restorePanel.getSelectionModel(node);
      if(model.hasInclusionRoots()) {
        Object userObject = node.getUserObject();
        if(userObject instanceof RestoreNodeInfo){
          RestoreNodeInfo info = (RestoreNodeInfo) userObject;
          BackupSetId backupSet = backupSetManager.getActiveBackupSetID();
          File indexFile = new File(info.getDbName());
          // Snapshot nodes get a SnapshotIndexInfo and every other RestoreNodeInfo gets a
          // DatedIndexFileInfo, both built from the node's getDbName path and date.
          if(userObject instanceof SnapshotBackupNodeInfo)
          {
            restorePlan = Optional.of(new RestorePlan(new SnapshotIndexInfo(indexFile,info.getDate()),backupSet, model));
          } else {
            restorePlan = Optional.of(new RestorePlan(new DatedIndexFileInfo(indexFile,info.getDate()),backupSet, model));
          }
          return;
        }
        // A selected node whose user object is not a RestoreNodeInfo cannot be mapped to an index,
        // so it is rejected with an exception.
        throw new IllegalStateException("unknown backup node data: "+userObject.getClass());
      }
    }

  }

  @Override
  public void doTask() {
    try{
      buildRestorePlan();
      if(!restorePlan.isPresent()){
        return;
      }

      RestorePlan plan = restorePlan.get();
      List<RestoreSetEntry> nodes = Lists.newArrayList();
      List<RestoreSetEntry> items = Lists.newArrayList();

      IndexInfo index = plan.getIndexInfo();
      File indexFile = new File(index.getAbsolutePath());
      boolean success = true;
      // The raw file stream and its length go to the decoupled stream provider; try-with-resources
      // closes the inner index stream before this outer stream.
      try (InputStream inputStream = decoupledStreamProvider.getStream(indexFile.length(),
          new FileInputStream(indexFile))){
        Iterator<IndexRowEntryI> iterator;
        // Snapshot plans report an encrypted index, so their data is passed through the cipher
        // stream before the index format is parsed.
        try (IndexFileInputStream stream = new IndexFileInputStream(new DataPackInputStream(plan.isSnapshot()? Ciphers.getCipherInputStream(inputStream) : inputStream) )){
          iterator = stream.queryBuilder()
              .filterBackupSet(backupSetManager.getActiveBackupSetID())
              .build();

          while (iterator.hasNext()) {
              IndexRowEntryI entry = iterator.next();
              TreePath path = treePathFactory.parse(entry.getName());
              // type 4: directory entry
              if(entry.getType() == 4) {
                // Directories are tested as SelectionNode and files as SelectionItem together with
                // their entry date; any result other than InclusionResult.No keeps the entry.
                if(plan.getSelectionModel().isIncluded(new SelectionNode(path)) != InclusionResult.No) {
                  nodes.add(RestoreSetEntry.fromIndexRowEntry(entry));
                }
              } else {
                if(plan.getSelectionModel().isIncluded(new SelectionItem(path,entry.getDate()) ) != InclusionResult.No) {
                  items.add(RestoreSetEntry.fromIndexRowEntry(entry));
                }
              }
          }
        }
      } catch (InterruptedIOException ex) {
        log.debug("Reading index interrupted", ex);
        // This clause must precede the IOException one because InterruptedIOException is a
        // subclass; it restores the interrupt flag and leaves the restore set absent.
        Thread.currentThread().interrupt();
        return;
      } catch (IOException ex) {
        log.error("Error reading entries to restore", ex);
        success = false;
      }

      if (!success) {
        try {
          // After a read failure the index is deleted, and the task ends without a restore set; a
          // failure to delete is only logged.
          index.delete(true);
        } catch (IOException ex) {
          log.error(
              String.format(
                  "Error deleting index: %s [%s]",
                  index.getAbsolutePath(), index.getDescription()),
              ex);
        }
        return;
      }

      RestoreSetBuilder rsBuilder = new RestoreSetBuilder();
      rsBuilder.setBackupSetId(plan.getBackupSetId());
      rsBuilder.addDirectories(nodes);

      if(plan.isSnapshot()){

        // The snapshot dump is located in the directory that holds the index file and is keyed by
        // the plan's date.
        SnapshotDump snapshotDump = new SnapshotDump(new File(plan.getIndexInfo().getAbsolutePath()).getParentFile(), plan.getDate());

        rsBuilder.addSnapshotFiles(snapshotDump, items);
      } else {
        // Non-snapshot plans attach the items to the data list for the plan's date instead of a
        // dump.
        rsBuilder.addDataListForDate(plan.getDate() , items);
      }

      restoreSet = Optional.of(rsBuilder.build());
    } catch (InterruptedException ex) {
      // An interruption while building the plan is only logged, and the task ends with no restore
      // set.
      log.debug("Building restore details interrupted", ex);
    }

  }
}
