package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.RestoreTableInfo;
import com.jalvelio.agentframework.gui.backupselectiontree.TableSorterI;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.SearchData;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.rpc.RpcClientFactory;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.AbstractCompoundTask;
import com.jalvelio.agentservice.spcomms.restore.BackupClient;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * An implementation of a task to build an index from a remote
 * server.
 */
class RpcIdxBuilder extends AbstractCompoundTask {

    private static final Logger log = Logger.getLogger(RpcIdxBuilder.class);

    /**
     * Used to log messages.
     */
    private com.jalvelio.agentframework.logging.Logger logger;

    /**
     * Whether or not the task was successful.
     */
    private boolean success = false;

    /**
     * The node to restore.
     */
    private DefaultMutableTreeNode node;

    /**
     * Whether or not to update all files or just the directory structure.
     */
    private boolean updateFiles = false;

    /**
     * The table to update.
     */
    private TableSorterI tableModel;

    /**
     * The panel supplying the connection details.
     */
    private RestorePanel restorePanel;

    private final BackupSetManagerI backupSetManager;

    /**
     * Creates a task that retrieves the file list for the given node.
     *
     * @param node The node to restore.
     * @param tableModel The table to update.
     */
    public RpcIdxBuilder(RestorePanel restorePanel, DefaultMutableTreeNode node,
                         TableSorterI tableModel, BackupSetManagerI backupSetManager) {
        this.restorePanel = restorePanel;
        this.tableModel = tableModel;
        this.node = node;
        this.backupSetManager = backupSetManager;

        // This constructor always selects the file-list mode rather than the directory-only mode.
        updateFiles = true;
    }

    /**
     * Sets the Logger to use for logging messages during the
     * task.
     *
     * @param logger The Logger to use
     */
    public void setLogger(com.jalvelio.agentframework.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * @return True if the task was successful.
     */
    public boolean wasTaskSuccessful() {
        return success;
    }

    /**
     * Downloads the file list or directory structure from the remote server.
     */
    public void doTask() {
        // setLogger must be called before doTask. Without a logger the first prlog throws a
        // NullPointerException, and the catch block uses the same logger, so that exception leaves
        // this method.
        try {
            if (updateFiles) {
                logger.prlog("Retrieving file list");
            } else {
                logger.prlog("Retrieving directory");
            }

            Properties p = restorePanel.getUserInfoProperties();
            InetAddress ip = InetAddress.getByName(p.getProperty("fileserverip"));
            int port = Cast.toInt(p.getProperty("fileserverport"));
            String uname = p.getProperty("username");
            // The RPC password is the account's "skey" setting, not a value from the panel's
            // properties.
            String pass = Manager.getInstance().getCoreFactory().getAccountSettings().getProperty("skey");

            RpcClientFactory factory = RpcFacade.getLocalInstance(port)
                                       .getClientFactory(ip, uname, pass);
            BackupClient backupClient = factory.getInstance(
                                                                            BackupClient.class,
                                                                            "backupclient");
            // Walks up to the nearest date node. The zone offset used is the one in force at that
            // instant, so daylight saving is included. In a zone two hours ahead of UTC the offset
            // is 7,200,000 ms, so the date sent is two hours earlier.
            Date idxDate = TreeUtils.getDateForNode(node);
            Date d = new Date(idxDate.getTime() -
                              TimeZone.getDefault().getOffset(idxDate.getTime()));

            node.getUserObject();

            if (updateFiles) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // The node must hold a RestoreNodeInfo with a non-empty path. Otherwise the cast
                // or the trailing-separator check throws, and the task ends unsuccessful.
                RestoreNodeInfo info = (RestoreNodeInfo)node.getUserObject();

                // add the files to the table
                String path = info.getPath();

                // make sure we end with a separator
                if (path.charAt(path.length() - 1) != File.separatorChar) {
                    path += File.separatorChar;
                }

                Object[] files = backupClient.getFiles(d, path);

                for (Object f : files) {
                    // Each element must be a Map with "name", an Integer "size" and a Date "date".
                    // A missing key or another type throws part way through, and rows already
                    // added stay in the table and the node.
                    Map<?, ?> ht = (Map<?, ?>)f;
                    IndexRowEntryI entry = new IndexRowEntry((byte)0);
                    entry.setName(path + ht.get("name"));
                    // The 1024l makes the product a long. For example, a size of 3,000,000 gives
                    // 3,072,000,000, which would overflow an int.
                    entry.setUncompressedPayloadSize(((Integer)ht.get("size")).
                                                        intValue() *
                                                     1024l);
                    entry.setDate(((Date)ht.get("date")).getTime());

                    // The digest is reused for every entry, so its state is cleared before each
                    // name is hashed.
                    md.reset();
                    // The hash covers the full name, including the directory path.
                    md.update(entry.getName().getBytes("UTF-8"));
                    entry.setNameHashType((byte)1);
                    entry.setNameHash(md.digest());

                    SearchData fd = new SearchData(entry.getName(),
                                                   entry.getDate(),
                                                   entry.getUncompressedPayloadSize());
                    fd.setIndexRowEntry(entry);

                    tableModel.addRow(new RestoreTableInfo(fd, false));
                    info.addFile(fd);
                }
            } else {
                String[] dirs = backupClient.getDirs(d);
                Arrays.sort(dirs);

                node.removeAllChildren();
            }

            // Only reached when every step above succeeded. Any exception leaves success false for
            // wasTaskSuccessful.
            success = true;
        } catch (Exception e) {
            logger.prlogErr(e.getMessage());
            log.warn("Exception", e);
        }
    }

    /**
     * Does nothing.
     */
    public void cancelTask() {
    }
}
