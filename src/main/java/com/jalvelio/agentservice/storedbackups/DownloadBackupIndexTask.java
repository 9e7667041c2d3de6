/*
 * Defines task 39, which downloads a stored backup index for one backup date and offers its
 * entries to task consumers. The constructor builds the server command from the index's date and
 * format. Before the exchange any local copy of the index is deleted; on a comms error the error
 * is recorded and the index is deleted again. On success the server's reply must be the path of an
 * existing file, and the streams index.ser, index.json and index.xml are registered. Each uses a
 * data item matching the index format and its own converter.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskDataStoreProduceHandle;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.DownloadBackupIndexSuccess;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;
import com.jalvelio.agentframework.tasks.dto.IndexStream;
import com.jalvelio.agentservice.integration.JaxbStreamConverter;
import com.jalvelio.agentservice.integration.JsonStreamConverter;
import com.jalvelio.agentservice.integration.SerializableStreamConverter;
import com.jalvelio.agentservice.spcomms.restore.ArchiveDirectoryRequest;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.File;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

@TaskId(39)
@TaskPriority(999)
public class DownloadBackupIndexTask extends AbstractCommsTask {

    private final BackupSetManagerI backupSetManager;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final IndexInfo indexInfo;

    public DownloadBackupIndexTask(BackupSetManagerI backupSetManager,
                                   DecoupledStreamProvider decoupledStreamProvider,
                                   IndexInfo indexInfo) {
        // createCommand is static because it runs as an argument to the superclass constructor,
        // before any instance field is set.
        super(createCommand(indexInfo));
        this.backupSetManager = backupSetManager;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.indexInfo = indexInfo;
        setTaskMessage($L("BACKUPS_Retrieving_index", new Object[]{indexInfo.getDescription()}));
        setSubTaskDescription(getTaskMessage());
    }

    private static SimpleLbpCommand createCommand(IndexInfo indexInfo) {

        SimpleLbpCommand lbpCommand = new SimpleLbpCommand(5, null);
        lbpCommand.setRequest(new ArchiveDirectoryRequest(indexInfo.getDate(), indexInfo.getFormat(), null));
        return lbpCommand;
    }

    @Override
    protected void onPreComms() throws Exception {

        // Any existing index is removed before the download with delete(false), whereas the data
        // items use delete(true) after a failed read.
        if (indexInfo.exists()) {
            setSubTaskDescription($L("BACKUPS_Deleting_existing_index", new Object[]{indexInfo.getDescription()}));
            indexInfo.delete(false);
        }
    }

    @Override
    protected void onCommsError(ErrorResponse error) throws Exception {
        this.errorCode = error.getErrorCode();
        setTaskMessage(error.interpret());
        // The index is removed on every comms error, after the error code and message are
        // recorded.
        indexInfo.delete(false);
    }

    @Override
    protected void onCommsOk(Object commsResponse) throws Exception {

        // A null reply and a non-String reply are rejected separately, so the message can name the
        // type actually received.
        if (commsResponse == null) {
            throw new ArgumentNullException("commsResponse");
        }

        if (!(commsResponse instanceof String)) {
            throw new IllegalStateException("Comms response object expected to be of type String. Got " + commsResponse.getClass().getSimpleName());
        }

        // The reply is taken as a file path that must exist, although the stream items read from
        // indexInfo, not from this path.
        File f = new File((String) commsResponse);
        if (!f.exists()) {
            throw new IllegalStateException($L("BACKUPS_Index_does_not_exist_at", new Object[]{f.getAbsolutePath()}));
        }

        TaskDataStoreProduceHandle repository = getTaskDataStoreProduceHandle();
        // Both formats register the same three names and differ only in the data item class; any
        // other format reaches default, registers no stream and returns normally.
        switch (indexInfo.getFormat()) {
            case IndexFile:

                repository.addStream("index.ser", new BackupIndexFileTaskDataItem(indexInfo,
                        decoupledStreamProvider,
                        backupSetManager,
                        new SerializableStreamConverter<IndexEntry>()));

                repository.addStream("index.json", new BackupIndexFileTaskDataItem(indexInfo,
                        decoupledStreamProvider,
                        backupSetManager,
                        new JsonStreamConverter<IndexEntry>(IndexStream.class)));

                repository.addStream("index.xml", new BackupIndexFileTaskDataItem(indexInfo,
                        decoupledStreamProvider,
                        backupSetManager,
                        new JaxbStreamConverter<IndexEntry>(IndexStream.class)));
                break;

            case Database:

                repository.addStream("index.ser", new BackupIndexTaskDataItem(indexInfo,
                        backupSetManager,
                        new SerializableStreamConverter<IndexEntry>()));

                repository.addStream("index.json", new BackupIndexTaskDataItem(indexInfo,
                        backupSetManager,
                        new JsonStreamConverter<IndexEntry>(IndexStream.class)));

                repository.addStream("index.xml", new BackupIndexTaskDataItem(indexInfo,
                        backupSetManager,
                        new JaxbStreamConverter<IndexEntry>(IndexStream.class)));
                break;

            default:
                break;
        }
    }

    @Override
    protected DownloadBackupIndexSuccess getTaskResultOnSuccess() {

        DownloadBackupIndexSuccess result = new DownloadBackupIndexSuccess();
        // The name is the shared base of the registered streams, without the .ser, .json or .xml
        // suffix.
        result.setIndexStreamName("index");
        result.setDatabaseName(indexInfo.getAbsolutePath());
        return result;
    }
}
