/*
 * Runs OS checks before a backup process starts. On Windows non-server editions it first requires
 * a workstation OS suitable for the backup. On any Windows it then requests the backup privilege.
 * Other systems pass without checks.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.os.OperatingSystem;

public class OsSpecificBackupInitialiser implements BackupProcessInitialiser {

    private final Logger logger;
    private final MessageBundle logMessages;

    public OsSpecificBackupInitialiser(Logger logger, MessageBundle logMessages) {
        this.logger = logger;
        this.logMessages = logMessages;
    }

    public boolean initialise() {
        // Only this check can fail initialisation; when it fails, an error is logged and the
        // privilege step is skipped.
        if (OperatingSystem.isWindows() && !Manager.isServerEdition()) {
            // test for workstation backup operating session
            if (!BackupUtils.assertWorkstationOsForDL()) {
                logger.logError(logMessages.getString("B_P_Invalid_OS"));
                return false;
            }
        }

        // request SeBackupPrivilege
        if (OperatingSystem.isWindows()) {
            // A failed privilege request is only a warning, so initialisation still returns true
            // without the privilege.
            try {
                BackupApi.setPrivilege("SeBackupPrivilege", true);
            } catch (Exception e) {
                logger.logWarning("Failed to assert backup privileges");
            }
        }

        return true;
    }
}
