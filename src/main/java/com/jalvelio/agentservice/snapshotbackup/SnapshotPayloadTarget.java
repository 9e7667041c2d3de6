/*
 * Payload target that stores snapshot backup entries as files under toBackupDir. open creates the
 * directory and its buckets. Each index entry gets a SnapshotHandle with canDelete set to false,
 * and consume handles come from fresh handles of the same kind. close returns the target itself as
 * the consumable payload. cleanup deletes files whose names are two characters long and sums the
 * sizes of the rest. Reconnecting is not supported.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.agentservice.backup.payloadcreation.EncryptedOutputStreamCreator;
import com.jalvelio.agentservice.backup.tobackup.PayloadCreationUtil;
import com.jalvelio.util.file.FileIterationCallback;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;

public class SnapshotPayloadTarget implements PayloadTarget, ConsumeablePayload {
    private final Logger logger;
    private File toBackupDir;
    private EncryptedOutputStreamCreator encryptedOutputStreamCreator;

    public SnapshotPayloadTarget(final Logger logger, final File toBackupDir, final EncryptedOutputStreamCreator encryptedOutputStreamCreator) {
        this.logger = logger;
        this.toBackupDir = toBackupDir;
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
    }

    @Override
    public void open() throws IOException {

        MessageBundle logmessages = AppLocale.getCurrent().getLogRes();

        //Create folder in which the backup will be processed - if it does not exist already
        if(!toBackupDir.exists()){
            if(!toBackupDir.mkdirs()){
                logger.prlogErr(logmessages.getString("B_C_Could_Not_Create_Backup_Processing_Folder"));
                logger.logError(logmessages.getString("B_C_Unable_To_Create_Backup_Folder") + " " + toBackupDir);
                throw new IOException("Could not create backup processing folder");
            }
        }

        // Runs only once the directory exists.
        PayloadCreationUtil.makeBuckets(toBackupDir);

        logger.logWarning("Doing snapshot backup to " + toBackupDir.getAbsolutePath());
    }

    /**
     * Returns false so that callers do not call reconnect, which always throws.
     */
    public boolean isReconnectSupported() {
        return false;
    }

    public void reconnect() throws IOException { //should not be called
        throw new UnsupportedOperationException("Reconnect not supported.");
    }

    public PayloadEntry getEntryHandleFor(final IndexRowEntryI indexEntry) {
       // canDelete is always false, so entries from this target are marked as not deletable.
       return new SnapshotHandle(indexEntry, toBackupDir, false, encryptedOutputStreamCreator);
    }


    @Override
    public ConsumeablePayload close() throws IOException {
        return this;
    }

    @Override
    public ConsumeablePayload close(boolean force) throws IOException {
        return this;
    }

    @Override
    public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI indexEntry) {
        // A new SnapshotHandle is built for the entry just to obtain its consume handle.
        return getEntryHandleFor(indexEntry).getConsumeHandle();
    }

    /**
     * Returns the total length of the files that are kept. For example, a file named "ab" is
     * deleted, while a 100-byte file with a longer name adds 100. A one-element array holds the
     * sum because the anonymous callback cannot assign a local variable. progress may be null.
     */
    public long cleanup(final Progress progress) throws IOException {
        final MessageBundle messages = AppLocale.getCurrent().getLogRes();
        final String delMsg = messages.getString("C_U_Deleting") + " ";
        final long[] size = {0};
        FileUtils.eachFile(toBackupDir, new FileIterationCallback() {
            public boolean handleFile(File f) {
                if (f.getName().length() == 2) {
                    if (progress != null)
                        progress.setMessage(delMsg + f.getAbsolutePath());
                    f.delete();
                } else {
                    size[0] += f.length();
                }
                // Returning true lets the iteration go on to the next file.
                return true;
            }
        });
        return size[0];
    }


    public String toString() {
        return String.format("Snapshot Payload Target stored at %s)", toBackupDir);
    }
}
