/*
 * Represents one snapshot backup date in the restore tree, with its date and index path taken from
 * a SnapshotDump. scanChildren decrypts and reads that index file, keeps the directory entries of
 * the active backup set, and passes them as an iterator to the restore panel, which adds them
 * under the container node. If reading fails, the index file is deleted and an error dialog is
 * shown.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.SnapshotIndexInfo;
import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.awt.Component;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SnapshotBackupNodeInfo extends BackupNodeInfo {

    private static final Logger log = LoggerFactory.getLogger(SnapshotBackupNodeInfo.class);
    private final Component component;
    private final RestorePanel restorePanel;
    private final SnapshotDump snapshotDump;
    private final DefaultMutableTreeNode container;
    private final BackupSetManagerI backupSetManager;
    private final DecoupledStreamProvider decoupledStreamProvider;

    public SnapshotBackupNodeInfo(Component component, RestorePanel restorePanel,
                                  DefaultMutableTreeNode container, SnapshotDump dump, SimpleDateFormat nodeDateFormatter, BackupSetManagerI backupSetManager, DecoupledStreamProvider decoupledStreamProvider) {
        // The node label is the backup date run through the supplied formatter, and the same date
        // is passed as the node's date.
        super(nodeDateFormatter.format(dump.getBackupDate()), dump.getBackupDate());
        this.component = component;
        this.restorePanel = restorePanel;
        this.snapshotDump = dump;
        this.container = container;
        this.backupSetManager = backupSetManager;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    @Override
    public String getDbName() {
        return this.snapshotDump.getIndexPath();
    }


    @Override
    public Date getDate() {
        return this.snapshotDump.getBackupDate();
    }


    @Override
    public SnapshotIndexInfo getIndexInfo() {
        // A new SnapshotIndexInfo is built on every call, from the same index path that getDbName
        // returns.
        return new SnapshotIndexInfo(new File(snapshotDump.getIndexPath()),
                                     this.snapshotDump.getBackupDate());
    }


    public SnapshotDump getSnapshotDump() {
        return snapshotDump;
    }

    public boolean scanChildren() {
        boolean success = true;
        final IndexInfo index = getIndexInfo();
        final File indexFile = new File(index.getAbsolutePath());
        // This account setting is the key used to decrypt the index stream below.
        final String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");

        // The streams are layered as file, decoupled stream (told the file length), decryption,
        // DataPackInputStream, byte counter, then index reader. Try-with-resources closes all of
        // them in reverse order.
        try (final InputStream inputStream = decoupledStreamProvider.getStream(indexFile.length(), new FileInputStream(indexFile));
             final CounterInputStream counterInputStream = new CounterInputStream(
                new DataPackInputStream(Ciphers.getCipherInputStream(inputStream, encryptionKey)));
             final IndexFileInputStream indexFileData = new IndexFileInputStream(counterInputStream)) {

            // The mapping function turns each matching entry into a RestoreNodeItem.
            Iterator<RestoreNodeItem> iterator = indexFileData.queryBuilder()
                    .filterDirectories()
                    .filterBackupSet(backupSetManager.getActiveBackupSetID())
                    .build((IndexRowEntryI input) -> {
                        // A null entry maps to a null item rather than throwing.
                        if (input == null) {
                            return null;
                        }
                        // The directory id is the byte count the counter reports at the moment
                        // this entry is mapped. The value therefore depends on how far the index
                        // reader has read.
                        return new RestoreNodeItem(
                                DirectoryId.of(counterInputStream.getBytesRead()),
                                input.getName());
                    });
            // The iterator reads from the open streams, so it has to be consumed here, before the
            // try block closes them.
            restorePanel.addItemsToNode(container, iterator, getDbName());

        } catch (final InterruptedException | InterruptedIOException iio) {
            log.debug("Reading index interrupted", iio);
            Thread.currentThread().interrupt();
        } catch (final EOFException eofe) {
            log.error("Error while writing index entries.", eofe);
            success = false;
        } catch (Exception e) {
            log.error("Error while reading index to add folders to archive date node.", e);
            success = false;
        }

        // Reached after an EOFException or any other exception. The index file is deleted, and a
        // failed delete is only logged. The dialog naming the backup date and dump directory is
        // shown in either case.
        if (!success) {
            try {
                index.delete(true);
            } catch (IOException ex) {
                log.error(String.format("Error deleting index: %s [%s]", index.getAbsolutePath(),
                                        index.getDescription()), ex);
            }
            JOptionPane.showMessageDialog(component,
                                          Shortcuts.$S("SNAPSHOT_RESTORE_Error_parsing_snapshot_index",
                                             getSnapshotDump().getBackupDate(),
                                             getSnapshotDump().getPathToDumpDir()),
                                          Shortcuts.$S("Error"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        return success;
    }
}
