package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Date;

/**
 * Information about the nodes which stand for the last backup.
 */
final class LastBackupNodeInfo extends BackupNodeInfo {
    private final ApplicationFiles applicationFiles;

    /**
     * Every argument is required. The checks run after super has already received name, date and
     * dirId.
     */
    public LastBackupNodeInfo(
            final ApplicationFiles applicationFiles, final String name, final Date date, final DirectoryId dirId) {
        super(name, date, dirId);
        Preconditions.checkNotNull(applicationFiles, "applicationFiles");
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(date, "date");
        Preconditions.checkNotNull(dirId, "dirId");
        this.applicationFiles = applicationFiles;
    }

    /**
     * Gets the database name for this node to find an index
     * @return the absolute path of the index file
     */
    @Override
    public String getDbName() {
        // Always the single old index file, whatever this node's name or date. Every last-backup
        // node therefore reads the same index.
        File file = applicationFiles.getFile(AppFile.OLD_INDEX);
        return file.getAbsolutePath();
    }

    @Override
    public DatedIndexFileInfo getIndexInfo() {
        // Pairs the shared index file with this node's own date.
        return new DatedIndexFileInfo(new File(getDbName()), getDate());
    }
}
