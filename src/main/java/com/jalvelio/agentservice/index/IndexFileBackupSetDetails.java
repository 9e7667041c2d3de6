/*
 * Exposes an index's backup set list and the active set that query filters resolve keys against.
 */
package com.jalvelio.agentservice.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import java.io.IOException;

public interface IndexFileBackupSetDetails {
    BackupSetId[] getBackupSets() throws IOException;

    BackupSetId getActiveBackupSet() throws IOException;
}
