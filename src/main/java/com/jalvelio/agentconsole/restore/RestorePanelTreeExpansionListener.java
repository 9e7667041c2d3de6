/*
 * Loads the children of restore-tree nodes on demand as they are expanded, once account setup has
 * been confirmed. The last-backup node and the date nodes under the archive node download an index
 * through LastBackupExpansion. The archive node fetches online and offline backup dates through a
 * remote task, and snapshot children scan themselves. Index and snapshot loads share one
 * taskStarted flag, so only one runs at a time, and an expansion that arrives meanwhile is
 * collapsed again. Each node's RestoreNodeInfo carries the loading and retrieved state; nodes
 * already retrieved are not loaded again, and failed or empty loads collapse the node.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.storedbackups.StoredBackupsXmlRpc;
import com.jalvelio.agentframework.tasks.dto.GetBackupDatesSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Loads the content of the restore tree (backup indexes, archived backup dates and snapshots)
 * when members of the {@link javax.swing.JTree} are expanded.
 */
class RestorePanelTreeExpansionListener implements TreeExpansionListener {

  private static final Logger log =
      Logger.getLogger(RestorePanelTreeExpansionListener.class);

  private final JFrame owner;
  private final RestorePanel restorePanel;
  private final BackupSetManagerI backupSetManager;
  private final JTree tree;
  private final DefaultTreeModel treeModel;

  private final SimpleDateFormat nodeDateFormatter;
  /**
   * Dates fetched for a backup set are stored here under its id as two arrays, online dates first
   * and offline dates second; the map is shared with the caller.
   */
  private final Map<BackupSetId, Date[][]> loadedDates;

  private final LastBackupExpansion lastBackupExpansion;

  /**
   * This flag is set while a NodeLoader worker runs and cleared in its done method; date retrieval
   * does not use it.
   */
  private final AtomicBoolean taskStarted = new AtomicBoolean();

  public RestorePanelTreeExpansionListener(
      final MessageBundle mainMessages,
      final RestorePanel restorePanel,
      final BackupSetManagerI backupSetManager,
      final JTree tree,
      final DefaultTreeModel treeModel,
      final JFrame owner,
      final SimpleDateFormat nodeDateFormatter,
      final Map<BackupSetId, Date[][]> loadedDates,
      final RestoreNodeInfo loadingNodeInfo) {

    this.lastBackupExpansion =
        new LastBackupExpansion(owner, tree, restorePanel, mainMessages, loadingNodeInfo);

    this.restorePanel = restorePanel;
    this.backupSetManager = backupSetManager;
    this.tree = tree;
    this.treeModel = treeModel;
    this.owner = owner;
    this.nodeDateFormatter = nodeDateFormatter;
    this.loadedDates = loadedDates;
  }

  @Override
  public void treeExpanded(final TreeExpansionEvent event) {

    final TreePath path = event.getPath();
    final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    // Every node in the tree is expected to hold a RestoreNodeInfo as its user object; any other
    // object fails this cast.
    final RestoreNodeInfo info = (RestoreNodeInfo) node.getUserObject();

    if (!BackupUtils.isAccountSetupOk()) {
      // The expansion is undone before the panel asks the user to finish setup, so no node stays
      // open with unloaded children.
      tree.collapsePath(path);
      restorePanel.doSetupFirst();
      return;
    }

    if (node == restorePanel.getLastBackupNode()) {
      loadBackup(path, node, info, info.getDate());
    } else if (node == restorePanel.getArchiveNode()) {
      retrieveBackupDates(path, node, info);
    } else if (node.getParent() == restorePanel.getArchiveNode()) {
      // A date node that has already been retrieved needs no second download, so the date is not
      // even parsed.
      if (info.isRetrieved()) {
        return;
      }

      Date date;
      try {
        // A date node's label is its date in nodeDateFormatter's format; if it does not parse, the
        // warning is logged and the node is left as it is.
        date = nodeDateFormatter.parse(info.toString());
      } catch (final ParseException pe) {
        log.warn("ParseException", pe);
        return;
      }

      loadBackup(path, node, info, date);
    } else if (node.getParent() == restorePanel.getSnapshotsNode()) {
      // Children of the snapshots node that are not SnapshotBackupNodeInfo are not loaded.
      if (info instanceof SnapshotBackupNodeInfo) {
        loadSnapshot(path, node, (SnapshotBackupNodeInfo) info);
      }
    }
  }

  private void retrieveBackupDates(
      final TreePath path, final DefaultMutableTreeNode node, final RestoreNodeInfo info) {
    if (info.isRetrieved()) {
      return;
    }

    // With no active backup set, the default set id is used, and the same id later keys the cached
    // dates.
    final BackupSetId current =
        backupSetManager.getActiveBackupSetID() != null
            ? backupSetManager.getActiveBackupSetID()
            : BackupSetIdUtils.getDefaultInstance();

    // A fixed UUID stands in when no set id is available at all, so the remote call always
    // receives a byte array.
    final UUID guid = current != null ? current.getGUID() : new UUID(0, 0);
    final byte[] guidData = BackupSetIdUtils.toByteArray(guid);

    try {
      info.setLoading(true);
      // nodeChanged makes the tree redraw the node in its loading state before the remote task
      // starts.
      treeModel.nodeChanged(node);
      RemoteTaskRunner taskRunner =
          new RemoteTaskRunner()
              .setDialogTitle("Retrieving backup dates")
              .setPopupLocation(owner.getRootPane())
              .setRemoteTaskStarter(new ExExpression<String>(){
          /** @see com.jalvelio.util.invoke.constructs.ex.ExExpression#invoke() */
          @Override
          public String invoke() throws Exception {
            return RpcFacade.client(StoredBackupsXmlRpc.class).startGetBackupDatesTask(guidData);
          }})
          .setResultHandler(new TaskResultHandler(){

            public boolean handleSuccess(String taskId, TaskSuccessResult result) {
              info.setLoading(false);
              // The success result is cast through Object to GetBackupDatesSuccess; any other
              // result type would throw a ClassCastException here.
              GetBackupDatesSuccess resultDao = (GetBackupDatesSuccess) (Object) result;

              List<Date> onlineDates = resultDao.getOnlineDates();
              List<Date> offlineDates = resultDao.getOfflineDates();

              // With no dates at all there is nothing to show, so the archive node is closed
              // again.
              if (onlineDates.isEmpty() && offlineDates.isEmpty()) {
                tree.collapsePath(path);
              } else {
                // For example, three online dates and one offline date give the array [[d1, d2,
                // d3], [d4]].
                final Date[][] allDates =
                    new Date[][] {
                      onlineDates.toArray(new Date[onlineDates.size()]),
                      offlineDates.toArray(new Date[offlineDates.size()])
                    };
                loadedDates.put(current, allDates);
                restorePanel.displayArchivedDates(allDates);
              }
              return true;
            }

            public void handleError(String taskId, TaskErrorResult error) {
              info.setLoading(false);
              tree.collapsePath(path);
            }
          });
      taskRunner.run();

    } catch (Exception e) {
      info.setLoading(false);
      tree.collapsePath(path);
    }
  }

  /**
   * Loads one node's children on a SwingWorker: subclasses supply the background work and return
   * whether it succeeded, while load manages the loading mark, the shared taskStarted flag and the
   * tree update.
   */
  private abstract class NodeLoader<T extends RestoreNodeInfo> {

    private final TreePath path;
    private final DefaultMutableTreeNode node;
    protected final T info;

    public NodeLoader(
      final TreePath path, final DefaultMutableTreeNode node, T info) {
      this.path = path;
      this.node = node;
      this.info = info;
    }

    protected abstract Boolean doInBackground() throws Exception;

    public void load() {
      if (info.isRetrieved()) {
        return;
      }

      // Only one load may run at a time; a second expansion during a load falls through to the
      // else branch and is collapsed.
      if (!taskStarted.get()) {
        info.setLoading(true);
        treeModel.nodeChanged(node);

        // The flag is raised before the worker starts, so an expansion that arrives while the work
        // runs is rejected.
        taskStarted.set(true);
        final SwingWorker<Boolean, Object> worker =
            new SwingWorker<Boolean, Object>() {

              @Override
              protected Boolean doInBackground() throws Exception {
                return NodeLoader.this.doInBackground();
              }

              @Override
              protected void done() {
                info.setLoading(false);
                try {
                  // done runs after doInBackground has finished, so get returns without blocking;
                  // true refreshes the node's subtree, and false or a thrown exception collapses
                  // it.
                  if (super.get()) {
                    treeModel.nodeStructureChanged(node);
                  } else {
                    tree.collapsePath(path);
                  }
                } catch (InterruptedException | ExecutionException ex) {
                  tree.collapsePath(path);
                }
                // The flag is cleared only after the tree has been updated, so a new load cannot
                // start before this one has been fully applied.
                taskStarted.set(false);
              }
            };
        worker.execute();
      } else {
        info.setLoading(false);
        tree.collapsePath(path);
      }
    }
  }

  private void loadBackup(
      final TreePath path,
      final DefaultMutableTreeNode node,
      final RestoreNodeInfo info,
      final Date date) {

    new NodeLoader<RestoreNodeInfo>(path, node, info) {

      @Override
      protected Boolean doInBackground() throws Exception {
        boolean retrieved = lastBackupExpansion.downloadIndexAndAddItems(path, node, date);
        // The retrieved flag is set from the background thread before done runs; once true, later
        // expansions return early in load.
        info.setRetrieved(retrieved);
        return retrieved;
      }
    }.load();
  }

  private void loadSnapshot(
      final TreePath path,
      final DefaultMutableTreeNode node,
      SnapshotBackupNodeInfo info) {

    new NodeLoader<SnapshotBackupNodeInfo>(path, node, info) {

      @Override
      protected Boolean doInBackground() throws Exception {
        // Whether the snapshot load counts as successful depends only on the result of
        // scanChildren.
        return info.scanChildren();
      }
    }.load();
  }

  @Override
  public void treeCollapsed(final TreeExpansionEvent event) {
    // do nothing
  }
}
