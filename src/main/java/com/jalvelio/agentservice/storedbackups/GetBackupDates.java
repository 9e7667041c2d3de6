/*
 * Fetches the stored backup dates from the server with a command whose logger is a NullLogger. The
 * first row of the long[][] reply is converted into Date objects, each value read as milliseconds
 * since the epoch, as Date expects.
 */
package com.jalvelio.agentservice.storedbackups;

import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentservice.spcomms.restore.ArchiveDatesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GetBackupDates {

    public List<Date> execute() throws Exception {

        NullLogger nullLogger = new NullLogger();
        nullLogger.setUserDefinedLogLevel();
        SimpleLbpCommand command = new SimpleLbpCommand(3, null);
        command.setLogger(nullLogger);
        command.setRequest(new ArchiveDatesRequest());
        command.doTask();

        // Error code 0 passes, and so does -1 when the command bypassed the connection; any other
        // code throws.
        if (command.getError().getErrorCode() != 0 && !(command.getError().getErrorCode() == -1 && command.isBypassConnection())) {
            throw new Exception("Failed to retrieve backup dates");
        }

        long[][] allDates = (long[][]) command.getResponse();
        if (allDates.length == 0) {
            return Collections.emptyList();
        }

        // Only the first row is used, and an empty reply or an empty first row gives an empty
        // list.
        if (allDates[0].length <= 0) {
            return Collections.emptyList();
        }

        long[] dates = allDates[0];
        List<Date> result = new ArrayList<>(dates.length);
        for (long date : dates) {
            result.add(new Date(date));
        }

        return result;
    }
}
