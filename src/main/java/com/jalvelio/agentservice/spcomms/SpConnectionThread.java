/*
 * Runs a single numbered command against a connection on its own thread, named ClientThread. The
 * run method opens the connection, aborts if the thread was interrupted meanwhile, resets the
 * watchdog, and then calls the connection method chosen by the command code. Failures are not
 * thrown out of the thread; they are reported by setting an error code on the connection and
 * logging through the supplied logger. The connection is closed in every case, including early
 * returns.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.spcomms.TransferException;

import java.util.UUID;

public class SpConnectionThread extends Thread {

    private static org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(SpConnectionThread.class);
    private final SpConnectionI connection;
    private final MessageBundle logmessages;
    private final Logger logger;
    private final int command;
    private final byte[] data;
    private static final boolean DEBUG = false;

    public SpConnectionThread(SpConnectionI connection, Logger logger, int command) {
        // Commands that need no payload pass null data; only code 14 reads the data array.
        this(connection, logger, command, null);
    }

    public SpConnectionThread(SpConnectionI connection, Logger logger, int command, byte[] data) {
        setName("ClientThread");
        this.connection = connection;
        this.command = command;
        this.data = data;
        this.logger = logger;
        // The message bundle comes from the locale that is current at construction time, not from
        // the locale current when run executes.
        logmessages = AppLocale.getCurrent().getLogRes();
    }

    @Override
    public void run() {
        try {
            try {
                // If opening fails the method returns with no error code set and nothing logged,
                // and the finally block still closes the connection.
                connection.open();
            } catch (TransferException te) {
                return;

            }
            // An interrupt that arrives while open is in progress is checked here: it sets error
            // -12 and stops the watchdog before the command runs.
            if (isInterrupted()) {
                connection.setError(-12);
                connection.stopWatchDog();
                return;
            }
            // Resetting the watchdog after open keeps the time spent opening from counting against
            // the command.
            connection.resetWatchDog();
            // Codes are plain integers. For example, 0 runs a backup of the directory that Files
            // resolves for BACKUP_DIR, and 14 turns data into a UUID before asking for that backup
            // set's date list.
            switch (command) {
                case 5:
                    connection.doGetArcDir();
                    break;
                case 6:
                    connection.doGetArcFiles();
                    break;
                case 0:
                    connection.doBackup(Files.getFile(Files.BACKUP_DIR));
                    break;
                case 7:
                    connection.changePassword();
                    break;
                case 1:
                    connection.verifyUser();
                    break;
                case 10:
                    connection.doNSCheck();
                    break;
                case 2:
                    connection.createNewUser();
                    break;
                case 11:
                    connection.doNotifyFailedBackup();
                    break;
                case 12:
                    connection.doPushRestore();
                    break;
                case 13:
                    connection.doSpeedTest();
                    break;
                case 3:
                    connection.doRestoreDateList();
                    break;
                case 14:
                    UUID pbSetID = BackupSetIdUtils.toGUID(data);
                    connection.doRestoreBackupSetDateList(pbSetID);
                    break;
                case 8:
                    connection.doFileSearch();
                    break;
                case 9:
                    connection.changeKey();
                    break;
                default:
                    // An unrecognised code is logged and recorded as error -29, and no connection
                    // method is called.
                    logger.prlogErr(logmessages.getString("C_T_Illegal_argument"));
                    connection.setError(-29);
                    return;
            }
        } catch (OutOfMemoryError oom) {
            connection.setError(-3);
            String msg = logmessages.getString("C_T_Unrecoverable_error") + " " + "Out of memory";
            logger.logError(msg);
            logger.prlogErr(msg);
        } catch (Throwable t) {
			//Catch everything so the thread never ends with an unhandled exception.
            log4j.warn("Exception", t);
            String msg = t.getMessage();
            // A message that mentions SeedGenerator is handled as an interrupt and gets the same
            // code, -12, as the interrupted check above; every other throwable gets -3.
            if (msg != null && msg.contains("SeedGenerator")) //Treated as an interrupt
            {
                logger.logError(SpConnection.INTERRUPTED_STR);
                logger.prlogErr(SpConnection.INTERRUPTED_STR);
                connection.setError(-12);
            } else {
                connection.setError(-3);
                // Some throwables carry no message, so the text is appended only when one is
                // present, which avoids logging the word null.
                if (msg != null) {
                    logger.logError(logmessages.getString("C_T_Unrecoverable_error") + " " + t.getMessage());
                } else {
                    logger.logError(logmessages.getString("C_T_Unrecoverable_error"));
                }
                logger.prlogErr(logmessages.getString("C_T_Unable_to_process_command"));
            }
        } finally {
            // Runs after every path, including the early returns, so the connection is always
            // closed.
            connection.close();
        }
    }

}
