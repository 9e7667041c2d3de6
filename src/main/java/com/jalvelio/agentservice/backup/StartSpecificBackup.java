/*
 * Starts a backup of a backup set chosen by GUID text and returns a status code. The codes are 0
 * for started, -1 when the service call throws, -2 when the set lookup throws, and -3 when the set
 * is empty and empty sets are not being ignored.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.util.text.StringUtils;

import java.util.UUID;

import org.apache.log4j.Logger;

public class StartSpecificBackup {

    private static Logger logger = Logger.getLogger(StartSpecificBackup.class);

    static int RESPONSE_OK = 0;
    static int RESPONSE_BACKUP_FAILED = -1;
    static int RESPONSE_BACKUP_SET_NOT_FOUND = -2;
    static int RESPONSE_BACKUP_SET_EMPTY = -3;

    private ServiceImpl service;
    private String backupSetGUID;
    private boolean ignoreEmptySet;

    public StartSpecificBackup(ServiceImpl service, String backupSetGUID, boolean ignoreEmptySet) {
        this.backupSetGUID = backupSetGUID;
        this.ignoreEmptySet = ignoreEmptySet;
        this.service = service;
    }

    public int execute() {
        UUID guid = new UUID(0l, 0l);
        // Blank or unparsable GUID text leaves guid at its initial value. A parse failure is only
        // logged, and the lookup still goes ahead.
        if (StringUtils.hasText(backupSetGUID)) {
            try {
                guid = UUID.fromString(backupSetGUID);
            } catch (Exception e) {
                logger.error("Invalid backup set GUID: " + backupSetGUID);
            }
        }
        BackupSetI backupSet = null;
        if (guid != null) {
            try {
                // The set id is built from the GUID with 1 and an empty string as its other
                // arguments.
                BackupSetId id = new BackupSetId(guid, 1, "");
                backupSet = BackupSetManagerFactory.getInstance().getBackupSet(id);
            } catch (Exception e) {
                return RESPONSE_BACKUP_SET_NOT_FOUND;
            }
        } else {
            backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
        }
        // don't start backup if the backup set is empty, unless told to ignore that
        if (!ignoreEmptySet && backupSet.isEmpty()) {
            logger.warn("Default backup set is empty - backup not started");
            return RESPONSE_BACKUP_SET_EMPTY;
        }

        logger.info("Started backup");
        try {
            // The ignore flag is passed inverted as the second argument. Any exception while
            // starting becomes RESPONSE_BACKUP_FAILED, and the stack trace goes to the log.
            service.backupNow(backupSet.getId(), !ignoreEmptySet);
        } catch (Exception e) {
            logger.error("Starting backup failed", e);
            return RESPONSE_BACKUP_FAILED;
        }
        return RESPONSE_OK;
    }
}
