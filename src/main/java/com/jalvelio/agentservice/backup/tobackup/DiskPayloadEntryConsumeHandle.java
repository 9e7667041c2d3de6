package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implements a mechanism for reading the data from the payload entry file.
 */
public class DiskPayloadEntryConsumeHandle implements PayloadEntryConsumeHandle
{
    private static final Logger log = Logger.getLogger(DiskPayloadEntryConsumeHandle.class);

    /**
     * isAvailable and getDataSize read the file system on every call. For a missing file, length()
     * returns 0.
     */
    private final IndexRowEntryI metaData;
    private final File resultFile;
    private final boolean canDelete;

    /**
     * Initializes a new instance of the DiskPayloadEntryConsumeHandle class.
     *
     * @param metaData The meta-data associated with the payload entry.
     * @param resultFile The file with payload entry content.
     * @param canDelete Whether the payload file can be deleted by the
     * client.
     */
    public DiskPayloadEntryConsumeHandle(IndexRowEntryI metaData, File resultFile, boolean canDelete) {
        this.metaData = metaData;
        this.resultFile = resultFile;
        this.canDelete = canDelete;
    }

    /**
     * Gets the meta-data associated with the payload entry.
     *
     * @return The meta-data associated with the payload entry.
     */
    @Override
    public IndexRowEntryI getMetaData() { return metaData; }

    /**
     * Indicates that the file with the payload is available.
     *
     * @return {@code true} if the file with the payload is available,
     * otherwise {@code false}.
     */
    @Override
    public boolean isAvailable() { return resultFile.exists(); }

    /**
     * Gets the payload data size.
     *
     * @return The payload data size.
     */
    @Override
    public long getDataSize() { return resultFile.length(); }

    /**
     * Opens an input stream to read the payload data.
     *
     * @return The stream to read the payload data.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Opening throws FileNotFoundException if the file is missing. The caller owns the
        // returned stream and must close it.
        InputStream fin = new FileInputStream(resultFile);

        // Files over 8192 bytes are buffered, and smaller ones are read through the raw stream.
        if (resultFile.length() > 8192) {
            return new BufferedInputStream(fin);
        }
        else {
            return fin;
        }
    }

    /**
     * Indicates that the payload data was transferred to the
     * uploader and can be released.
     *
     * @param force Indicates that the release of the stream was forced.
     */
    @Override
    public void release(boolean force)
    {
        // A forced release deletes even when canDelete is false. An unforced release deletes only
        // when canDelete is true.
        if (!force && !canDelete) {
            return;
        }

        // The log entry is built before the delete, because length() and lastModified() of a
        // deleted file return 0.
        if (!force) {
            // delete meaning during pre-send
            String message = String.format(
                    "delete file during pre-send - [name:%s, size:%d, date:%tc]",
                    resultFile.getName(), resultFile.length(), new Date(resultFile.lastModified()));

            log.debug(message);
        }

        // A failed delete is only logged, and the file stays in place.
        if (!resultFile.delete()) {
            log.debug("result file did not delete");
        }
    }

    /**
     * Gets the payload data file.
     *
     * @return The payload data file.
     */
    @Override
    public File getPath() { return resultFile; }
}
