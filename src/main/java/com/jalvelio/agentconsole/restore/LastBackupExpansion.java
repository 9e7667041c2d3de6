package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentconsole.rest.ObjectStreamConsumer;
import com.jalvelio.agentconsole.rest.TaskDataQuery;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.storedbackups.StoredBackupsXmlRpc;
import com.jalvelio.agentframework.tasks.dto.DownloadBackupIndexSuccess;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;
import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Handles expansion of a "last backup" node.
 * This class downloads the index through a remote task and attaches index items to the tree.
 */
class LastBackupExpansion {
    private static final Logger log = Logger.getLogger(LastBackupExpansion.class);
    private final JTree tree;
    private final RestorePanel restorePanel;
    private final MessageBundle mainMessages;
    private final RestoreNodeInfo loadingNodeInfo;
    private final JFrame owner;

    /**
     * Constructs the instance of LastBackupExpansion
     * @param owner frame used to place the progress dialog
     * @param tree jTree to attach nodes to
     * @param restorePanel used to attach the items to the node
     * @param mainMessages main message bundle
     * @param loadingNodeInfo "loading" node info to use for the "loading" node
     */
    public LastBackupExpansion(
            JFrame owner, final JTree tree, final RestorePanel restorePanel, final MessageBundle mainMessages,
            final RestoreNodeInfo loadingNodeInfo
    ) {
        Preconditions.checkNotNull(tree, "tree may not be null");
        Preconditions.checkNotNull(restorePanel, "restorePanel may not be null");
        Preconditions.checkNotNull(mainMessages, "mainMessages may not be null");
        Preconditions.checkNotNull(loadingNodeInfo, "loadingNodeInfo may not be null");
        this.owner = owner;
        this.tree = tree;
        this.restorePanel = restorePanel;
        this.mainMessages = mainMessages;
        this.loadingNodeInfo = loadingNodeInfo;
    }

    /**
     * Downloads the index of the given backup and attaches its items to the tree.
     * @param path tree path collapsed again on failure
     * @param node the node to attach to
     * @param date date of the backup whose index is downloaded
     * @return true if successful
     */
    boolean downloadIndexAndAddItems(final TreePath path, final DefaultMutableTreeNode node, final Date date) {
        // keep the return value in an AtomicBoolean as it is modified in anonymous
        // classes. This way we don't need an additional memory buffer (like an array)
        // to modify the value.
        final AtomicBoolean taskResult = new AtomicBoolean();
        // taskResult starts false. The method returns whatever this handler has set by the time
        // run() returns.
        final TaskResultHandler taskHandler = new TaskResultHandler() {
            @Override
            public boolean handleSuccess(final String trackingId, final TaskSuccessResult result) {
                // The cast relies on the task started below being the index download.
                final DownloadBackupIndexSuccess indexResult = (DownloadBackupIndexSuccess) result;
                final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
                try {
                    // Clears the title and progress before the long read, so the dialog shows the
                    // loading status instead.
                    getTask().setTitle("");
                    getTask().clearTitleProgress();

                    getTask().logInfo(mainMessages.getString("RESTORE_Loading..."));

                    final TaskDataQuery query = new TaskDataQuery(userSettings);
                    // consumeStream blocks while addItemsToNode drains the iterator. The stream
                    // contract requires reading it on this thread.
                    query.consumeStream(trackingId, indexResult.getIndexStreamName(), new ObjectStreamConsumer<IndexEntry>() {
                        @Override
                        public void consume(final Iterator<IndexEntry> iterator) throws Exception {
                            final String indexName = indexResult.getDatabaseName();
                            restorePanel.addItemsToNode(node, new IndexEntryToRestoreNodeIteratorAdapter(iterator), indexName);
                        }
                    });
                    // if no error occurred, we assume success
                    taskResult.set(true);
                } catch (final SocketTimeoutException ex) {
                    // SocketTimeoutException is an InterruptedIOException, so it must be caught
                    // before the interrupt branch. Otherwise a timeout would be treated as a
                    // silent interruption instead of being reported as a read error.
                    taskResult.set(false);
                    final MessageFormat messageFormat = new MessageFormat(
                            mainMessages.getString("RESTORE_Error_reading_index")
                    );
                    // The exception message fills placeholder {0} of the localized error text.
                    final String errorMsg = messageFormat.format(new Object[]{ex.getMessage()});
                    getTask().logError(errorMsg);
                    getTask().setTitle(errorMsg);
                } catch (InterruptedException | InterruptedIOException ex) {
                    log.debug("Tree population interrupted", ex);
                    taskResult.set(false);
                    // Restores the interrupt flag for callers further up. No message is shown to
                    // the user for an interruption.
                    Thread.currentThread().interrupt();
                } catch (final Throwable ex) {
                    log.error("Error populating tree", ex);
                    taskResult.set(false);
                    final MessageFormat messageFormat = new MessageFormat(
                            mainMessages.getString("RESTORE_Error_reading_index")
                    );
                    final String errorMsg = messageFormat.format(new Object[]{ex.getMessage()});
                    getTask().logError(errorMsg);
                    getTask().setTitle(errorMsg);
                }
                // On failure, the tree is adjusted later on the event thread, because this handler
                // does not touch Swing directly.
                if (!taskResult.get()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The "loading" child is re-added only when the node is empty, so an
                            // empty node keeps its expand handle. Items added before a failure
                            // stay in place.
                            if (node.getChildCount() == 0) {
                                node.add(new DefaultMutableTreeNode(loadingNodeInfo));
                            }
                            // Collapsing lets the user expand the node again.
                            tree.collapsePath(path);
                        }
                    });
                }
                return taskResult.get();
            }

            @Override
            public void handleError(final String trackingId, final TaskErrorResult error) {
                log.debug("Handling download Index task error scenario");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // On a task error the path is only collapsed. No "loading" child is
                        // re-added here, unlike the success-handler failure path.
                        tree.collapsePath(path);
                    }
                });
                taskResult.set(false);
            }

        };
        // The delayed dialog avoids a flashing popup for quick downloads. It is positioned on the
        // owner's root pane.
        new RemoteTaskRunner().setDialogTitle(mainMessages.getString("RESTORE_Retrieving_backup_index"))
                .setDialogDelayed(true)
                .setPopupLocation(owner.getRootPane())
                .setRemoteTaskStarter(new ExExpression<String>() {
                    @Override
                    public String invoke() throws Exception {
                        // The backup is identified by its date in epoch milliseconds.
                        return RpcFacade.client(StoredBackupsXmlRpc.class).startGetIndexTask(date.getTime());
                    }
                })
                .setResultHandler(taskHandler).run();
        return taskResult.get();
    }
}
