/*
 * Serves the stored-backups RPC calls by building a task and handing it to the TaskExecutor, then
 * returning the string that executeTask gives back. Any exception while creating or submitting a
 * task is logged and turned into an empty-string return.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.storedbackups.StoredBackupsXmlRpc;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;

import java.util.Date;

import org.apache.log4j.Logger;

public class StoredBackupsXmlRpcImpl implements StoredBackupsXmlRpc {
    private static final Logger log = Logger.getLogger(StoredBackupsXmlRpc.class);
    private final TaskExecutor executor;
    private final IndexStore indexStore;

    public StoredBackupsXmlRpcImpl(TaskExecutor executor, IndexStore indexStore) {
        this.executor = executor;
        this.indexStore = indexStore;
    }

    @Override
    public String startGetBackupDatesTask() {
        try {
            // The no-argument task sends its command with a null GUID.
            return executor.executeTask(new GetBackupDatesTask());
        } catch (Exception ex) {
            log.error("Failed to execute GetBackupDatesTask.", ex);
        }
        // An empty string is the only failure signal callers receive.
        return "";
    }

    @Override
    public String startGetBackupDatesTask(byte[] guidData) {
        try {
            return executor.executeTask(new GetBackupDatesTask(guidData));
        } catch (Exception ex) {
            log.error("Failed to execute GetBackupDatesTask(byte[] guidData).", ex);
        }
        return "";
    }

    @Override
    public String startGetIndexTask(long date) {
        try {
            // The date arrives as epoch milliseconds, and IndexStore chooses which task to create
            // for it.
            Task task = indexStore.createRetrieveOrDownloadIndexTask(new Date(date));
            return executor.executeTask(task);
        } catch (Exception ex) {
            log.error("Failed to execute GetIndexTask.", ex);
        }
        return "";
    }

}
