/*
 * Publishes an existing backup index as three named data streams: index.ser, index.json and
 * index.xml. Each stream pairs the index with a serializable, JSON or JAXB converter for
 * IndexEntry records. doTask only registers the stream items with the task data store, and the
 * conversion happens inside those items. The items are built as BackupIndexFileTaskDataItem or
 * BackupIndexTaskDataItem depending on the index format. Failures are mapped to the task's error
 * codes and message, and the success result points clients at the stream base name and the index
 * path.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.dto.DownloadBackupIndexSuccess;
import com.jalvelio.agentframework.tasks.dto.IndexEntry;
import com.jalvelio.agentframework.tasks.dto.IndexStream;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.integration.JaxbStreamConverter;
import com.jalvelio.agentservice.integration.JsonStreamConverter;
import com.jalvelio.agentservice.integration.SerializableStreamConverter;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * Registers the existing backup index as task data streams in serialized, JSON and XML form.
 */
@TaskId(44)
public class RetrieveBackupIndexTask extends AbstractServiceTask {
    private static final Logger log = Logger.getLogger(RetrieveBackupIndexTask.class);

    /**
     * Error codes that doTask stores in errorCode: an unexpected runtime failure, an interruption,
     * and any other exception while registering streams.
     */
    public static final int ERROR_UNEXPECTED = 20;
    public static final int ERROR_INTERRUPTED = 21;
    public static final int ERROR_REGISTERING_DATA_STREAMS = 22;

    private final BackupSetManagerI backupSetManager;
    private final DecoupledStreamProvider decoupledStreamProvider;

    /**
     * Index to publish; its description, path, existence and format all drive the task.
     */
    private final IndexInfo index;

    /**
     * Constructor.
     *
     * @param backupSetManager the backup set manager used to open resource streams
     * @param index            the index to download
     */
    public RetrieveBackupIndexTask(BackupSetManagerI backupSetManager, DecoupledStreamProvider decoupledStreamProvider,
            IndexInfo index) {
        super(999);

        this.backupSetManager = backupSetManager;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.index = index;

        // The task message is localized with the index's description and is also reused as the
        // sub-task description.
        setTaskMessage(Shortcuts.$L("BACKUPS_Retrieving_index", index.getDescription()));
        setSubTaskDescription(getTaskMessage());
    }

    @Override
    public void doTask() {

        // Logger over this task's progress log, used only for the error lines in the catch blocks.
        BasicTaskLogger logger = new BasicTaskLogger(getTaskProgressLog(), null);

        try {

            // A missing index throws IllegalStateException, which the RuntimeException handler
            // below turns into ERROR_UNEXPECTED and rethrows.
            if (!index.exists()) {
                throw new IllegalStateException(Shortcuts.$L("BACKUPS_Index_does_not_exist_at", index.getAbsolutePath()));
            }

            // Both formats register the same three stream names, but only file-based indexes also
            // receive the decoupled stream provider. Each stream gets its own converter instance.
            switch (index.getFormat()) {
                case IndexFile: {
                    getTaskDataStoreProduceHandle().addStream("index.ser",
                            new BackupIndexFileTaskDataItem(index, decoupledStreamProvider, backupSetManager,
                                    new SerializableStreamConverter<IndexEntry>()));
                    getTaskDataStoreProduceHandle().addStream("index.json",
                            new BackupIndexFileTaskDataItem(index, decoupledStreamProvider, backupSetManager,
                                    new JsonStreamConverter<IndexEntry>(IndexStream.class)));
                    getTaskDataStoreProduceHandle().addStream("index.xml",
                            new BackupIndexFileTaskDataItem(index, decoupledStreamProvider, backupSetManager,
                                    new JaxbStreamConverter<IndexEntry>(IndexStream.class)));
                }
                break;
                case Database: {
                    getTaskDataStoreProduceHandle().addStream("index.ser",
                            new BackupIndexTaskDataItem(index, backupSetManager, new SerializableStreamConverter<IndexEntry>()));
                    getTaskDataStoreProduceHandle().addStream("index.json",
                            new BackupIndexTaskDataItem(index, backupSetManager, new JsonStreamConverter<IndexEntry>(IndexStream.class)));
                    getTaskDataStoreProduceHandle().addStream("index.xml",
                            new BackupIndexTaskDataItem(index, backupSetManager, new JaxbStreamConverter<IndexEntry>(IndexStream.class)));
                }
                break;
                // Any other format registers no streams and leaves the error code untouched.
                default: //ignore
            }

        } catch (InterruptedIOException ex) {
            // Sets the thread's interrupt flag again so code further up still sees the
            // interruption. This handler has to come before the generic Exception handler, which
            // would otherwise also match InterruptedIOException.
            Thread.currentThread().interrupt();
            log.error("Task was interrupted", ex);
            setTaskMessage(Shortcuts.$L("Interrupted_by_user"));
            errorCode = ERROR_INTERRUPTED;
        } catch (RuntimeException ex) {
            // Runtime failures are recorded and then rethrown, so the caller of doTask sees them
            // too.
            errorCode = ERROR_UNEXPECTED;
            logger.prlogErr("Runtime exception while executing task");
            setTaskMessage("Runtime exception while executing task: " + ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Other checked exceptions are recorded and logged but swallowed, so doTask returns
            // normally with a nonzero error code.
            errorCode = ERROR_REGISTERING_DATA_STREAMS;
            logger.prlogErr("Error retrieving backup index");
            setTaskMessage("Error retrieving backup index: " + ex.getMessage());
            log.error("Error retrieving backup index", ex);
        }
    }

    /**
     * @see com.jalvelio.agentframework.tasks.AbstractServiceTask#getTaskResultOnSuccess()
     */
    @Override
    protected DownloadBackupIndexSuccess getTaskResultOnSuccess() {
        DownloadBackupIndexSuccess result = new DownloadBackupIndexSuccess();
        // Base name that matches the index.ser, index.json and index.xml streams registered in
        // doTask.
        result.setIndexStreamName("index");
        result.setDatabaseName(index.getAbsolutePath());
        return result;
    }

}
