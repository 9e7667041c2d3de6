/*
 * Opens a dump index file through SnapshotDumpFileAccessor, so it is decrypted and unpacked, and
 * exposes its rows and backup set ids from an IndexFileInputStream. Being AutoCloseable, it fits
 * try-with-resources, and close releases the underlying stream.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class SnapshotDumpIndexFileParser implements AutoCloseable {

    private final IndexFileInputStream is;
    private final File dumpIndexFile;

    public SnapshotDumpIndexFileParser(final File dumpIndexFile, final SnapshotDumpFileAccessor snapshotDumpFileAccessor) throws IOException {
        // The null check comes before any stream is opened, so a missing file argument fails with
        // an argument error instead of inside the accessor.
        if (dumpIndexFile == null)
            throw new ArgumentNullException("dumpIndexFile");
        is = new IndexFileInputStream(snapshotDumpFileAccessor.getDumpFileInputStream(dumpIndexFile));
        this.dumpIndexFile = dumpIndexFile;
    }

    public Iterator<IndexRowEntryI> iterator() throws IOException {
        return is.iterator();
    }

    public BackupSetId getActiveBackupSet() throws IOException {
        return is.getActiveBackupSet();
    }

    public BackupSetId[] getBackupSets() throws IOException {
        return is.getBackupSets();
    }

    public String toString() {
        return "Snapsnot dump index file @ " + dumpIndexFile;
    }

    public void close() throws IOException {
        is.close();
    }

}
