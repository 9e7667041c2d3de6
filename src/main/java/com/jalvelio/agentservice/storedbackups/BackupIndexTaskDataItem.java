/*
 * Streams the restore nodes of a database-backed backup index as IndexEntry objects in a chosen
 * serialized form. write hands an IndexStateRestoreOperation to the index's perform. The operation
 * picks the backup set, maps each restore node to an entry with its id and path, and lets the
 * converter write them to the output. It records success and end-of-stream flags instead of
 * throwing, and write reads those flags afterwards to decide whether to delete the index.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;
import com.jalvelio.agentservice.integration.ObjectStreamConverter;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.constructs.TransformIterator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

class BackupIndexTaskDataItem implements TaskDataItem {

    private static final Logger log = Logger.getLogger(BackupIndexTaskDataItem.class);
    private final IndexInfo index;
    private final BackupSetManagerI backupSetManager;
    private final ObjectStreamConverter<IndexEntry> converter;

    BackupIndexTaskDataItem(IndexInfo index,
                            BackupSetManagerI backupSetManager,
                            ObjectStreamConverter<IndexEntry> converter) {

        this.index = index;
        this.backupSetManager = backupSetManager;
        this.converter = converter;
    }

    @Override
    public void delete() throws IOException {

        //Do nothing - nothing to delete
    }

    @Override
    public void write(final OutputStream outputStream) throws IOException {

        if (!index.exists()) {
            throw new IllegalStateException("Index does not exist: " + index.getAbsolutePath());
        }

        // Built anew for each call because it carries this write's output stream and result flags.
        IndexStateRestoreOperation operation = new IndexStateRestoreOperation(backupSetManager, converter, outputStream);

        try {
            // Anything thrown out of perform deletes the index and surfaces as an IOException with
            // the cause attached.
            index.perform(operation);
        } catch (Throwable ex) {
            log.error("Error querying database.", ex);
            index.delete(true);
            throw new IOException("Error querying database", ex);
        }

        // Worked cases: a normal run or an interruption leaves success true and keeps the index;
        // an EOFException sets both flags, so the index is kept; any other caught exception leaves
        // success false and eof false, so the index is deleted.
        if (!operation.isSuccess() && !operation.isEof()) {
            try {
                index.delete(true);
            } catch (Throwable ex) {

                //Swallow the error.
                log.error(String.format("Error deleting index: %s [%s]", index.getAbsolutePath(), index.getDescription()), ex);
            }
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        throw new UnsupportedOperationException("Do not use this, instead open the index directly.");
    }

    /**
     * Reports its outcome through flags rather than exceptions, since its perform declares no
     * checked exceptions.
     */
    private static class IndexStateRestoreOperation implements Operation<IndexStateRestore> {

        private static final Logger log = Logger.getLogger(IndexStateRestoreOperation.class);
        private final BackupSetManagerI backupSetManager;
        private final ObjectStreamConverter<IndexEntry> converter;
        private final OutputStream outputStream;
        /**
         * Starts true and is cleared only by a caught exception; an interruption leaves it true.
         */
        private boolean success = true;
        /**
         * Set only together with success=false on an EOFException, which write treats as no reason
         * to delete the index.
         */
        private boolean eof = false;

        public IndexStateRestoreOperation(
                BackupSetManagerI backupSetManager,
                ObjectStreamConverter<IndexEntry> converter, OutputStream outputStream) {

            this.backupSetManager = backupSetManager;
            this.converter = converter;
            this.outputStream = outputStream;
        }

        private boolean isSuccess() {
            return success;
        }

        private boolean isEof() {
            return eof;
        }

        @Override
        public void perform(IndexStateRestore input) {

            IndexIteratorI<RestoreNodeItem> iterator = null;

            try {
                // A backup set from the manager wins; when the manager returns null, the active
                // set recorded in the index state is used.
                BackupSetId backupSetId = backupSetManager.getActiveBackupSetID();
                if (backupSetId == null) {
                    backupSetId = input.getActiveBackupSet();
                }

                iterator = input.getRestoreNodesIterator(backupSetId);
                // Each node becomes an IndexEntry carrying the node's numeric id and its path.
                Iterator<IndexEntry> indexEntryIterator = new TransformIterator<RestoreNodeItem, IndexEntry>(
                        iterator,
                        new Transform<RestoreNodeItem, IndexEntry>() {
                            @Override
                            public IndexEntry transform(RestoreNodeItem node) {
                                IndexEntry entry = new IndexEntry();
                                entry.setId(node.getId().getId());
                                entry.setPath(node.getPath());
                                return entry;
                            }
                        });
                converter.writeInternal(indexEntryIterator, outputStream);


            } catch (InterruptedException | InterruptedIOException ex) {
                log.debug("Reading index interrupted", ex);
                Thread.currentThread().interrupt();
            } catch (EOFException e) {
                log.error("Error while writing index entries.", e);
                eof = true;
                success = false;
            } catch (Exception e) {
                log.error("Error while reading index to add folders to archive date node.", e);
                success = false;
            } finally {
                // The iterator is still null when the backup set lookup or the iterator call
                // threw, so only an opened iterator is closed; a close failure is logged and
                // leaves the flags unchanged.
                if (iterator != null) {
                    try {
                        iterator.close();
                    } catch (Exception ex) {
                        log.error("Failed to close index iterator.", ex);
                    }
                }
            }
        }
    }
}
