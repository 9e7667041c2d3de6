package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliTaskSync;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.index.restore.ArchiveIndexStore;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.icli.printers.GetBackupDatesSuccessPrinter;
import com.jalvelio.agentservice.icli.printers.GetIndexSuccessPrinter;
import com.jalvelio.agentservice.storedbackups.GetBackupDatesTask;

import java.io.IOException;
import java.util.Date;

/**
 * The Backups command is used to execute and display the result of the tasks that involve backups
 * stored on the storage platform. These tasks include the following:
 * <ul>
 * <li>Downloading the index of a backup</li>
 * <li>Getting a list of dates from the storage platform that represents the
 * online and offline backups stored on the storage platform</li>
 * </ul>
 */
@IcliDocBrief("Ask questions about backups stored on the Storage Platform")
public class Backups
{

    /**
     * Gets a list of dates, which represents the online and offline backups stored on the storage platform.
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    @IcliDocBrief("Gets a list of dates from the storage platform that represents the online and offline backups stored on the storage plaform")
    @IcliUsage("[guid]")
    @IcliTaskSync(resultsCommand = "backups dates-result %s")
    public void execDates(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
    {
        // The GUID is optional; an empty argument requests dates without a GUID filter.
        String guid = i.getArg(0, "");
        byte[] guidData = null;
        if (!guid.isEmpty()) {
            guidData = BackupSetIdUtils.toByteArray(BackupSetIdUtils.parseGUID(guid));
        }
        // Both branches build the same GetBackupDatesTask class; they differ only in whether the
        // GUID bytes are passed.
        GetBackupDatesTask task = (guidData == null) ? new GetBackupDatesTask()
                : new com.jalvelio.agentservice.storedbackups.GetBackupDatesTask(guidData);

        // The task is only started here. Its result is read later through the command named in
        // @IcliTaskSync, using the task tracking ID.
        IcliTasks.executeTask(o, executor, task);

    }

    /**
     * Gets the result of a GetBackupDatesTask
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    @IcliDocBrief("Gets the result of a dates task")
    @IcliUsage("<Task Tracking ID> [online|offline]")
    @IcliUsageExample("GetBackupDatesTask-1364994793161")
    public void execDatesResult(IcliInput i, IcliOutput o, TaskResultProvider taskTracker) throws IOException
    {
        String trackingID = i.getArg(0, "");
        // The filter is lowercased before it reaches the printer, so "ONLINE" and "online" are
        // passed alike. A missing second argument passes an empty string.
        String filter = i.getArg(1, "").toLowerCase();

        IcliTasks.handleResult(trackingID, o, taskTracker, new GetBackupDatesSuccessPrinter(filter));
    }

    /**
     * Downloads the archive index from the storage platform
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param executor
     *            TaskExecutor used to execute a RetrieveOrDownloadIndexTask
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    @IcliDocBrief("Download a backup index")
    @IcliUsage("<backup date>")
    @IcliUsageExample("1365755281000")
    @IcliTaskSync(resultsCommand = "backups download-index-result %s")
    public void execDownloadIndex(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
    {
        // The date is milliseconds since the epoch, as in the usage example 1365755281000.
        String dateText = i.getArg(0, "");
        if (dateText.isEmpty()) {
            o.writeErrorLine("Backup date is required.");
            return;
        }

        ArchiveIndexStore archiveIndexStore = Manager.getInstance().get(ArchiveIndexStore.class);
        // Long.parseLong throws NumberFormatException on non-numeric text, and it is not caught in
        // this method.
        long date = Long.parseLong(dateText);
        Task task = archiveIndexStore.createRetrieveOrDownloadIndexTask(new Date(date));

        IcliTasks.executeTask(o, executor, task);
    }

    /**
     * Gets information about the downloaded archive index from the storage
     * platform.
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param taskTracker
     *            TaskResultProvider used to look up the task result
     * @throws IOException
     */
    @IcliDocBrief("Get info about the downloaded backup index")
    @IcliUsage("<Task Tracking ID>")
    public void execDownloadIndexResult(IcliInput i, IcliOutput o, TaskResultProvider taskTracker) throws IOException
    {
        String trackingID = i.getArg(0, "");
        IcliTasks.handleResult(trackingID, o, taskTracker, new GetIndexSuccessPrinter());
    }

}
