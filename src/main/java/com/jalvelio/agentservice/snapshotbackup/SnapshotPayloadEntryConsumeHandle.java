/*
 * Reads a snapshot payload file like the disk consume handle does, but wraps the stream so callers
 * receive decrypted bytes.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.tobackup.DiskPayloadEntryConsumeHandle;
import com.jalvelio.agentservice.security.Ciphers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SnapshotPayloadEntryConsumeHandle extends DiskPayloadEntryConsumeHandle {

    public SnapshotPayloadEntryConsumeHandle(final IndexRowEntryI metaData, final File resultFile, final boolean canDelete) {
        super(metaData, resultFile, canDelete);
    }

    public InputStream getInputStream() throws IOException {
        // The raw file stream from the superclass is wrapped in a decrypting stream from Ciphers.
        return Ciphers.getCipherInputStream(super.getInputStream());
    }
}
