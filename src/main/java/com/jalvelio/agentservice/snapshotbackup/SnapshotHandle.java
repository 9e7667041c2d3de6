/*
 * Snapshot payload entry that takes its metadata, target file and deletion flag from
 * AbstractDiskPayloadEntry. It hands out a produce handle that writes through the encryption
 * creator and a consume handle that reads through a decrypting stream.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.agentservice.backup.payloadcreation.EncryptedOutputStreamCreator;
import com.jalvelio.agentservice.backup.tobackup.AbstractDiskPayloadEntry;

import java.io.File;

public class SnapshotHandle  extends AbstractDiskPayloadEntry {

    private final EncryptedOutputStreamCreator encryptedOutputStreamCreator;

    public SnapshotHandle(final IndexRowEntryI metaData, final File toBackupDir, final boolean canDelete,
                          final EncryptedOutputStreamCreator encryptedOutputStreamCreator) {
        super(metaData, toBackupDir, canDelete);
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
    }

    @Override
    public PayloadEntryProduceHandle getProduceHandle() {
        // Each call creates a new handle on the same result file, passing along the encryption
        // creator.
        return new SnapshotPayloadEntryProduceHandle(
                metaData, resultFile, canDelete, this.encryptedOutputStreamCreator);
    }

    @Override
    public PayloadEntryConsumeHandle getConsumeHandle() {
        // The consume handle gets no encryption creator, because it decrypts through Ciphers.
        return new SnapshotPayloadEntryConsumeHandle(metaData, resultFile, canDelete);
    }
}
