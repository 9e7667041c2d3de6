/*
 * Supplies an index file target that writes the unencrypted index to index.dat inside the backup
 * directory, wrapping the output in a CounterOutputStream.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.backup.payload.IndexFileTarget;
import com.jalvelio.util.os.windows.disk.WinExtendingFileOutputStream;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * provides {@link IndexFileTarget} for creation of unencrypted index file.
 */
public class UnencryptedIndexFileTargetProvider implements IndexFileTargetProvider{
	private static final Logger log4j = Logger.getLogger(IndexFileTargetProvider.class);
    private final File toBackupDir;
    public UnencryptedIndexFileTargetProvider(File toBackupDir) {
        this.toBackupDir = toBackupDir;
    }

    public IndexFileTarget createIndexFileTarget()
            throws IOException {

        log4j.debug("Using unencrypted index file target");

        // Nothing is opened here; the file is only touched when the target is asked for its
        // stream.
        IndexFileTarget ift = new IndexFileTarget() {

            public CounterOutputStream getIndexFileOutputStream()
                    throws IOException {
                // Every call opens a fresh stream on the same index.dat path, so each caller owns
                // and must close the stream it receives.
                OutputStream outputStream = WinExtendingFileOutputStream.tryCreate(new File(toBackupDir,
                        "index.dat").getAbsolutePath(),0);
                return new CounterOutputStream(outputStream);

            }
        };
        return ift;
    }
}
