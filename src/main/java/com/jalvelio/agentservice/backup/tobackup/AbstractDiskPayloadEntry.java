package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.AbstractPayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.io.File;

/**
 * A base class for the payload entries, which are created as files
 * on the hard disk.
 */
public abstract class AbstractDiskPayloadEntry extends AbstractPayloadEntry
{
    protected final boolean canDelete;
    protected final File resultFile;

    /**
     * Initializes a new instance of the AbstractDiskPayloadEntry class.
     *
     * @param metaData The meta-data associated with the payload entry.
     * @param payloadDir The directory to create the payload entry file.
     * @param canDelete Whether the payload file can be deleted by the
     * client.
     */
    protected AbstractDiskPayloadEntry(IndexRowEntryI metaData, File payloadDir, boolean canDelete)
    {
        super(metaData);
        this.canDelete = canDelete;
        // The path is fixed at construction, so every produce and consume handle from this entry
        // uses the same file.
        resultFile = getPayloadFile(payloadDir, metaData);
    }

    /**
     * Generates the full path of the payload file.
     *
     * @param payloadDir The directory to create the payload entry file.
     * @param metaData The index entry associated with the payload file.
     * @return The full path of the payload file.
     */
    public static File getPayloadFile(File payloadDir, IndexRowEntryI metaData) {
        // Unlike cache files, the payload file name is the bare hex hash with no extension. It
        // sits in the bucket named by the hash's first two digits.
        char[] hash = metaData.getHexNameHash();
        File bucketDir = new File(payloadDir, new String(hash, 0, 2));
        return new File(bucketDir, new String(hash, 0, hash.length));
    }

    /**
     * Gets the full path of the payload file.
     *
     * @return The full path of the payload file.
     */
    @Override
    public File getPath() {
        return resultFile;
    }

    /**
     * Opens the handle for reading the payload file.
     *
     * @return The handle for reading the payload file.
     */
    @Override
    public PayloadEntryConsumeHandle getConsumeHandle() {
        // Each call returns a new handle that shares resultFile and canDelete.
        return new DiskPayloadEntryConsumeHandle(metaData, resultFile, canDelete);
    }
}
