package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.os.windows.disk.WinExtendingFileOutputStream;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * Implements a mechanism for creation of the payload entry file.
 */
class DiskPayloadEntryProduceHandle implements PayloadEntryProduceHandle {
    /**
     * isDataZero reads the file on disk, so it also reports true when the file does not exist yet,
     * since length() is then 0.
     */
    private final IndexRowEntryI metaData;
    private final File resultFile;
    private final boolean canDelete;

    /**
     * Initializes a new instance of the DiskPayloadEntryProduceHandle class.
     *
     * @param metaData The meta-data associated with the payload entry.
     * @param resultFile The file with payload entry content.
     * @param canDelete Whether the payload file can be deleted by the
     * client.
     */
    public DiskPayloadEntryProduceHandle(IndexRowEntryI metaData, File resultFile, boolean canDelete) {
        this.metaData = metaData;
        this.resultFile = resultFile;
        this.canDelete = canDelete;
    }

    /**
     * Indicates that the payload data is zero sized.
     *
     * @return {@code true} if the payload data is zero sized, otherwise {@code false}.
     */
    @Override
    public boolean isDataZero() { return resultFile.length() == 0; }

    /**
     * Indicates that the stream of payload data is about to be opened.
     */
    @Override
    public void beginOutput() throws IOException { }

    /**
     * Opens an output stream to write the payload data.
     *
     * @return The stream to write the payload data.
     */
    @Override
    public CounterOutputStream getOutputStream() throws IOException {
        // Each call opens a new stream, sized by the asset size. The counter wrapper records how
        // many bytes pass through it.
        return new CounterOutputStream(WinExtendingFileOutputStream.tryCreate(
                resultFile.getAbsolutePath(), metaData.getAssetSize()));
    }

    /**
     * Indicates that the stream of payload data is closed,
     * and flushed.
     *
     * @return The handle to read the payload data.
     */
    @Override
    public PayloadEntryConsumeHandle endOutput() {
        // This returns a consume handle for the same file and delete flag without checking that
        // the file exists.
        return new DiskPayloadEntryConsumeHandle(metaData, resultFile, canDelete);
    }

    /**
     * Indicates that the stream of payload data was canceled.
     */
    @Override
    public void cancelOutput() {

    }
}
