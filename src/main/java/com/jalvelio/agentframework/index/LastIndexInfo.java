package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;

/**
 * The index of the last backup and the backup set it was made for.
 */
public class LastIndexInfo {
    private final BackupSetId id;
    private final IndexInfo info;

    public LastIndexInfo(BackupSetId id, IndexInfo info) {
        this.id = id;
        this.info = info;
    }

    public BackupSetId getId() {
        return id;
    }

    public IndexInfo getInfo() {
        return info;
    }
}
