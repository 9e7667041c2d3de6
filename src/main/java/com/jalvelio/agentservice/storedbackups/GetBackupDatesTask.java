/*
 * Requests backup dates from the SP through a SimpleLbpCommand that wraps an ArchiveDatesRequest,
 * optionally scoped to a Proxy GUID. AbstractCommsTask runs the command, then calls onCommsOk with
 * the response on success or onCommsError on failure. onCommsOk stores the response as a two-row
 * array of millisecond timestamps. getTaskResultOnSuccess later turns row 0 into online dates and
 * row 1 into offline dates.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.GetBackupDatesSuccess;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.spcomms.restore.ArchiveDatesRequest;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.Date;
import java.util.List;

/**
 * This tasks retrieves the dates on which backups exist on the Backup Engine.
 * It differentiates 'online' and 'offline' dates.
 *
 */
@TaskId(38)
@TaskPriority(999)
public class GetBackupDatesTask extends AbstractCommsTask {

    /**
     * Raw response, where row 0 holds online dates and row 1 offline dates as epoch milliseconds.
     * It stays null until onCommsOk accepts a response.
     */
    private long[][] backupDates;

    public GetBackupDatesTask() {
        // Builds the command with a null GUID.
        this(null);
    }

    /**
     * Constructor for processing GetBackupDates requests for a particular Proxy.
     * We expect clients to provide a guid of the corresponding Proxy.
     *
     * @param guidData - GUID of Proxy.
     */
    public GetBackupDatesTask(byte[] guidData) {
        // The command is built in a static helper because it must exist before the super call,
        // which reads its progress values.
        super(createCommand(guidData));
        setTaskMessage(Shortcuts.$L("BACKUPS_Retrieving_dates"));
        setSubTaskDescription(getTaskMessage());
    }

    /**
     * Creates underlying SimpleLbpCommand with LbpRequest inside.
     *
     * @param guidData - GUID of Proxy.
     * @return crafted command object.
     */
    private static SimpleLbpCommand createCommand(byte[] guidData) {
        ArchiveDatesRequest request = new ArchiveDatesRequest();
        SimpleLbpCommand command = new SimpleLbpCommand(14, guidData, null);
        command.setRequest(request);
        return command;
    }

    /**
     * Runs after AbstractCommsTask has set its own error code and message, and overwrites both
     * with the SP's error code and interpreted text.
     */
    @Override
    protected void onCommsError(ErrorResponse error) {
        errorCode = error.getErrorCode();
        setTaskMessage(error.interpret());
    }

    @Override
    protected void onCommsOk(Object commsResponse) throws Exception {
        // A null or non-array response throws here, and AbstractCommsTask records that as a Comms
        // OK handler error.
        if (commsResponse == null)
            throw new ArgumentNullException("commsResponse");
        if (!(commsResponse instanceof long[][])) {
            throw new IllegalStateException(
                    "Comms response object expected to be of type long[][]. Got " + commsResponse.getClass()
                            .getSimpleName());
        }

        backupDates = (long[][]) commsResponse;
    }

    @Override
    protected GetBackupDatesSuccess getTaskResultOnSuccess() {

        GetBackupDatesSuccess result = new GetBackupDatesSuccess();
        // Each row is optional: for {{1000, 2000}} the result gets two online dates and no offline
        // dates. Rows past index 1 are ignored.
        if (backupDates != null) {
            int fr;
            if (backupDates.length > 0) {
                List<Date> onlineDates = result.getOnlineDates();
                for (fr = 0; fr < backupDates[0].length; fr++) {
                    onlineDates.add(new Date(backupDates[0][fr]));
                }
            }
            if (backupDates.length > 1) {
                List<Date> offlineDates = result.getOfflineDates();
                for (fr = 0; fr < backupDates[1].length; fr++) {
                    offlineDates.add(new Date(backupDates[1][fr]));
                }
            }
        }

        return result;
    }

}
