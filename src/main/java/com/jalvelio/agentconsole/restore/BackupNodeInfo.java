package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;

import java.util.Date;

/**
 * Base for tree nodes that stand for a backup. Each subclass decides where that backup's index
 * file lives. The constructors only pass their arguments on.
 */
abstract class BackupNodeInfo extends RestoreNodeInfo {

    protected BackupNodeInfo(final String name, final Date date) {
        super(name, date);
    }

    protected BackupNodeInfo(final String name, final Date date, final boolean archivedDate) {
        super(name, date, archivedDate);
    }

    protected BackupNodeInfo(final String name, final Date date, final DirectoryId dirId) {
        super(name, date, dirId);
    }

    /**
     * Gets the information about the index for this backup
     * @return the index information, see the subclasses for which implementation is used
     */
    public abstract IndexInfo getIndexInfo();
}
