package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;

import java.io.File;

/**
 * A payload entry, which is created as a file on the hard disk.
 */
class DiskPayloadEntry extends AbstractDiskPayloadEntry
{
    /**
     * Initializes a new instance of the DiskPayloadEntry class.
     *
     * @param metaData The meta-data associated with the payload entry.
     * @param toBackupDir The toBackup directory to create the payload entry file.
     * @param canDelete Whether the payload file can be deleted by the
     * client.
     */
    public DiskPayloadEntry(IndexRowEntryI metaData, File toBackupDir, boolean canDelete) {
        super(metaData, toBackupDir, canDelete);
    }

    /**
     * Opens the handle for creating the payload file.
     *
     * @return The handle for creating the payload file.
     */
    @Override
    public PayloadEntryProduceHandle getProduceHandle() {
        // Each call returns a new handle writing to the path fixed at construction. Its endOutput
        // yields a consume handle with the same file and canDelete flag.
        return new DiskPayloadEntryProduceHandle(metaData, resultFile, canDelete);
    }
}
