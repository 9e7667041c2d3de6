/*
 * Holds the active backup set together with a map from each backup set to its optional last backup
 * date. The constructor stores both references as given, and the getters return those same
 * references.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.google.common.base.Optional;

import java.util.Date;
import java.util.Map;

class BackupSetListModel {
    private final BackupSetId activeSet;
    private final Map<BackupSetId,Optional<Date>> lastBackupDates;

    BackupSetListModel (BackupSetId activeSet, Map<BackupSetId,Optional<Date>> lastBackupDates) {
        this.activeSet = activeSet;
        this.lastBackupDates = lastBackupDates;
    }

    /**
     * @return the activeSet
     */
    BackupSetId getActiveSet () {
        return activeSet;
    }

    /**
     * @return the last backup date of each backup set
     */
    Map<BackupSetId,Optional<Date>> getLastBackupDates () {
        return lastBackupDates;
    }
}
