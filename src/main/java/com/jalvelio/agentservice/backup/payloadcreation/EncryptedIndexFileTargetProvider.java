/*
 * Supplies an index-file target whose stream writes index.dat in toBackupDir through
 * EncryptedOutputStreamCreator, so the index is stored encrypted.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.backup.payload.IndexFileTarget;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class EncryptedIndexFileTargetProvider implements IndexFileTargetProvider {
    /**
     * Logs under IndexFileTargetProvider's category rather than under this class's own name.
     */
    private static final Logger log4j = Logger.getLogger(IndexFileTargetProvider.class);

    private final File toBackupDir;
    private final EncryptedOutputStreamCreator encryptedOutputStreamCreator;

    public EncryptedIndexFileTargetProvider(File toBackupDir, EncryptedOutputStreamCreator encryptedOutputStreamCreator) {
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
        this.toBackupDir = toBackupDir;
    }

    @Override
    public IndexFileTarget createIndexFileTarget() throws IOException {
        log4j.debug("Using encrypted index file target");

        return new IndexFileTarget() {

            @Override
            public CounterOutputStream getIndexFileOutputStream() throws IOException {
                // Every call opens index.dat anew and truncates it, because FileOutputStream is
                // created without append. The returned stream belongs to the caller.
                OutputStream indexFileOutputStream = new FileOutputStream(
                        new File(toBackupDir, "index.dat"));

                OutputStream encryptedOutputStream =
                        encryptedOutputStreamCreator.createOutputStream(indexFileOutputStream);
                // The creator already returns a counting stream, and this outer counter wraps it
                // again. The outer one is what the IndexFileTarget exposes.
                return new CounterOutputStream(encryptedOutputStream);
            }

        };

    }

}
