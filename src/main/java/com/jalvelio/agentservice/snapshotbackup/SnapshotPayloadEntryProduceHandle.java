/*
 * Writes one snapshot payload to resultFile through encryption and a byte counter. beginOutput
 * does nothing. cancelOutput removes the file. endOutput hands back a disk consume handle on the
 * same file.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.agentservice.backup.payloadcreation.EncryptedOutputStreamCreator;
import com.jalvelio.agentservice.backup.tobackup.DiskPayloadEntryConsumeHandle;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SnapshotPayloadEntryProduceHandle implements PayloadEntryProduceHandle {
    private final EncryptedOutputStreamCreator encryptedOutputStreamCreator;
    private final IndexRowEntryI metaData;
    private final File resultFile;
    private final boolean canDelete;


    public SnapshotPayloadEntryProduceHandle(final IndexRowEntryI metaData, final File resultFile, final boolean canDelete,
                                             final EncryptedOutputStreamCreator encryptedOutputStreamCreator) {
        this.metaData = metaData;
        this.resultFile = resultFile;
        this.canDelete = canDelete;
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
    }


    @Override
    public void beginOutput() throws IOException {
    }

    @Override
    public CounterOutputStream getOutputStream() throws IOException {
        // The order is file, then encryption, then counter, so the counter sees the bytes the
        // caller writes before encryption. FileOutputStream truncates any existing file.
        OutputStream outputStream = new FileOutputStream(resultFile);

        //Encrypt the snapshot
        outputStream = encryptedOutputStreamCreator.createOutputStream(outputStream);

        return new CounterOutputStream(outputStream);
    }

    @Override
    public boolean isDataZero() {
        // File.length returns 0 for a missing file too, so an absent result also counts as zero
        // data.
        return resultFile.length() == 0;
    }

    @Override
    public PayloadEntryConsumeHandle endOutput() {
        // Returns a DiskPayloadEntryConsumeHandle, which reads the file bytes as stored, without
        // the Ciphers wrapping that SnapshotPayloadEntryConsumeHandle adds.
        return new DiskPayloadEntryConsumeHandle(metaData, resultFile, canDelete);
    }

    @Override
    public void cancelOutput() {
        // Deletes the partly written file. The result of delete is not checked.
        resultFile.delete();
    }
}
