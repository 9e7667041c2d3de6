/*
 * Streams the entries of a file-based backup index to a caller in a chosen serialized form. write
 * opens the index file through the decoupled stream provider and unwraps its DataPack encoding. It
 * then queries the index with the directory filter and the active backup set filter. Each row
 * becomes an IndexEntry whose id is the byte count read so far, and the converter writes the
 * resulting iterator to the output. Interruptions and a closed client socket end the write
 * quietly, while any other error deletes the index.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.TaskDataItem;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.integration.ObjectStreamConverter;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.eclipse.jetty.io.EofException;

import static com.google.common.base.Preconditions.checkNotNull;

class BackupIndexFileTaskDataItem implements TaskDataItem {

    private static final Logger log = Logger.getLogger(BackupIndexFileTaskDataItem.class);
    private final IndexInfo index;
    private final BackupSetManagerI backupSetManager;
    private final ObjectStreamConverter<IndexEntry> converter;
    private final DecoupledStreamProvider decoupledStreamProvider;

    BackupIndexFileTaskDataItem(IndexInfo index,
                                DecoupledStreamProvider decoupledStreamProvider,
                                BackupSetManagerI backupSetManager,
                                ObjectStreamConverter<IndexEntry> converter) {

        // All four collaborators are checked here, so a null fails at construction rather than
        // partway through a stream.
        checkNotNull(index, "index");
        checkNotNull(decoupledStreamProvider, "decoupledStreamProvider");
        checkNotNull(backupSetManager, "backupSetManager");
        checkNotNull(converter, "converter");

        this.index = index;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.backupSetManager = backupSetManager;
        this.converter = converter;
    }

    @Override
    public void delete() throws IOException {

        //Do nothing - nothing to delete
    }

    @Override
    public void write(final OutputStream outputStream) throws IOException {

        // A missing index is treated as a caller error: it throws instead of writing an empty
        // stream.
        if (!index.exists()) {
            throw new IllegalStateException("Index does not exist: " + index.getAbsolutePath());
        }

        boolean success = true;
        File indexFile = new File(index.getAbsolutePath());

        // The counter sits between the DataPack decoder and the index reader, so it counts decoded
        // bytes; try-with-resources closes both streams in reverse order.
        try (final CounterInputStream counterInputStream = new CounterInputStream(new DataPackInputStream(decoupledStreamProvider.getStream(indexFile.length(),
                new FileInputStream(indexFile))));
             final IndexFileInputStream indexFileData = new IndexFileInputStream(counterInputStream)) {

            Iterator<IndexEntry> iterator = indexFileData.queryBuilder()
                    .filterDirectories()
                    .filterBackupSet(backupSetManager.getActiveBackupSetID())
                    .build(new Function<IndexRowEntryI, IndexEntry>() {
                        @Nullable
                        @Override
                        public IndexEntry apply(@Nullable IndexRowEntryI input) {

                            if (input == null) {
                                return null;
                            }

                            IndexEntry entry = new IndexEntry();
                            // The id is the number of decoded bytes consumed at the moment the row
                            // is mapped, so it is a position in the stream, not a sequential
                            // number.
                            entry.setId(counterInputStream.getBytesRead());
                            entry.setPath(input.getName());
                            return entry;
                        }
                    });

            converter.writeInternal(iterator, outputStream);
        } catch (InterruptedException | InterruptedIOException ex) {
            log.debug("Reading index interrupted", ex);
            // Restores the interrupt flag so callers can still see the interruption; success stays
            // true, so the index is kept.
            Thread.currentThread().interrupt();
        } catch (EofException ex) {
            // A client that closes the socket partway through the write does not mark the index as
            // failed, so it is kept.
            log.debug("Socket closed exception", ex);
        } catch (Exception e) {
            log.error("Error while writing index entries.", e);
            success = false;
        }

        // Only the generic catch clears success; a failed delete is logged and swallowed so it
        // doesn't hide the original error, which was only logged.
        if (!success) {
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
}
