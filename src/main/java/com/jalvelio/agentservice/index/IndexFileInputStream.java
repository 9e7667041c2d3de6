/*
 * Reads a binary index file sequentially, parsing its header lazily on first use and then
 * returning one entry per call until the end marker. The header supplies a version-specific
 * factory that decodes both the backup set list and each entry, so every public reader calls
 * initialize first. The iterator and query builder wrap this same stream, so reads through either
 * advance the shared position, and closing the stream ends both.
 */
package com.jalvelio.agentservice.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.IndexFileFactoryI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Iterator;

public class IndexFileInputStream implements IndexFileBackupSetDetails, AutoCloseable {
    private final DataInputStream din;
    /**
     * Set once a null or type 3 entry has been read; later reads return null without touching the
     * stream.
     */
    private boolean eof = false;
    private IndexFileFactoryI factory;
    private BackupSetId[] backupSets;
    private BackupSetId activeBackupSet;

    public IndexFileInputStream(InputStream indexFileStream) {
        this.din = new DataInputStream(indexFileStream);
    }

    private void initialize() throws IOException {
        // A non-null factory marks the header as already consumed, so repeated calls return at
        // once.
        if (factory != null) return;
        int magic = din.readInt();
        // The header starts with a fixed four-byte marker; any other value is rejected before the
        // version byte is read.
        if (magic != 8828222)
            throw new IOException("not a valid index file, or corrupted file");
        int ver = din.read();
        factory = IndexFile.getIndexFileFactory(ver);
        if (factory == null)
            throw new IOException("Could not determine index file factory for index file version " + ver);
        
        // Read list of backup sets
        backupSets = factory.readBackupSets(din);
        // A missing or empty set list is replaced by the default set, so the active set below
        // always has an element to take.
        if (backupSets == null || backupSets.length == 0) {
            backupSets = new BackupSetId[] { BackupSetIdUtils.getDefaultInstance() };
        }
        activeBackupSet = backupSets[0];
    }

    /**
     * Reads the next entry from the index file. Returns null once the end of file has been passed.
     *
     **/
    public IndexRowEntryI read() throws IOException {
        initialize();
        if (!eof) {
            IndexRowEntryI entry = factory.readEntry(din);
            // The type 3 entry itself is still returned to the caller; stopAtEndOfFile is what
            // drops it from iterators.
            if (entry == null || entry.getType() == 3) {
                eof = true;
            }
            return entry;
        } else {
            return null;
        }
    }

    
    public BackupSetId[] getBackupSets() throws IOException {
        initialize();
        return backupSets != null ? backupSets : new BackupSetId[] { BackupSetIdUtils.getDefaultInstance() };
    }
    
    public BackupSetId getActiveBackupSet() throws IOException {
        initialize();
        return activeBackupSet != null ? activeBackupSet : BackupSetIdUtils.getDefaultInstance();
    }

    @Override
    public void close() throws IOException {
        din.close();
    }

    public Iterator<IndexRowEntryI> iterator() throws IOException {
        return queryBuilder().build();
    }

    public IndexFileQueryBuilder queryBuilder() throws IOException {
        // End-of-file is cut before duplicate skipping, so the terminator never reaches the name
        // comparison; callers add further filters on the returned builder.
        return new IndexFileQueryBuilder(this, new IndexFileIterator(this)).stopAtEndOfFile().skipRepeatedEntries();
    }


    private static class IndexFileIterator implements Iterator<IndexRowEntryI> {
        private IndexFileInputStream xis;
        private IndexRowEntryI currentEntry;
        /**
         * True when currentEntry holds an entry that has been read but not yet handed out by
         * next().
         */
        private boolean buffered = true;

        public IndexFileIterator(IndexFileInputStream xis) throws IOException {
            this.xis = xis;
            // Reading eagerly here means building an iterator parses the header and can raise
            // IOException at construction.
            currentEntry = xis.read();
            buffered = true;
        }

        public boolean hasNext() {
            if (buffered) return currentEntry != null;
            try
            {
              currentEntry = xis.read();
              buffered = true;
            } catch (InterruptedIOException ex) {
              // Iterator methods cannot throw checked exceptions, so failures are wrapped; the
              // interrupt flag is restored so callers still see the interruption.
              Thread.currentThread().interrupt();
              throw new IllegalStateException("Could not determine hasNext() state.", ex);
            } catch (IOException ex) {
                throw new IllegalStateException("Could not determine hasNext() state.", ex);
            }
            return currentEntry != null;
        }
        
        public IndexRowEntryI next() {
            if (buffered) {
                buffered = false;
                return currentEntry;
            }
            try
            {
                currentEntry = xis.read();
            } catch (InterruptedIOException e) {
              Thread.currentThread().interrupt();
              throw new IllegalStateException("Could not retrieve next entry.", e);
            } catch (IOException e) {
                throw new IllegalStateException("Could not retrieve next entry.", e);
            }
            return currentEntry;
        }
        
        public void remove() {
            throw new IllegalStateException("Remove is not supported for this iterator");
        }
    }
}
